/*
 * Extends a forum entry with an optional custom title, a mode and a boolean flag. In mode 1, a
 * non-null custom title replaces both the title and the name, and getValue follows getName. All
 * three extra fields go into the parcel after the parent's data.
 */
package ru.pelnetia.app4pda.items;

import android.os.Parcel;

import ru.pelnetia.app4pda.util.AppUtils;

public class TitledItem extends Forum {

	private int mode;
	private String customTitle;
	private boolean flag;

	public TitledItem() {
		// The cast selects the parent constructor that takes a String, passing null.
		super((String)null);
	}
	
	protected TitledItem(Parcel in) {
		super(in);
		customTitle = in.readString();
		mode = in.readInt();
		flag = in.readInt() == 1;
	}

	@Override
	public String getTitle() {
		// For any mode other than 1, or a null custom title, the parent's title is used.
		return mode == 1 && customTitle != null ? customTitle : super.getTitle();
	}
	
	@Override
	public int getLevel() {
		return 6;
	}
	
	@Override
	public Object getValue() {
		return getName();
	}
	
	@Override
	public String getName() {
		return mode == 1 && customTitle != null ? customTitle : super.getName();
	}


	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setFlag(boolean hot) {
		this.flag = hot;
	}

	public void setCustomTitle(String customTitle) {
		this.customTitle = AppUtils.identity(customTitle);
	}

	public boolean isFlag() {
		return flag;
	}

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(customTitle);
        parcel.writeInt(mode);
        parcel.writeInt(flag ? 1 : 0);
    }


    public final static Creator<TitledItem> CREATOR =
            new Creator<TitledItem>() {
                public TitledItem createFromParcel(Parcel source) {
                    return new TitledItem(source);
                }

                public TitledItem[] newArray(int size) {
                    return new TitledItem[size];
                }
            };
}
