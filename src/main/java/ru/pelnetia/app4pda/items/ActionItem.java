/*
 * Represents a list row for an action: a title, an optional subtitle and an icon picked from the
 * action type. The constructor chooses the icon and runs highlighting against the search query.
 * bindTitleViews then lays out the title and subtitle and shows the icon. The parcel constructor
 * reads label, icon and type after the parent's fields, in the same order writeToParcel writes
 * them.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.View;

import ru.pelnetia.app4pda.R;

public class ActionItem extends ListItem {

	private final String label;
	private final int iconRes;
	/**
	 * Also serves as the view type returned by getViewType.
	 */
	private final int type;

	protected ActionItem(Parcel in) {
		super(in);
		label = in.readString();
		iconRes = in.readInt();
		type = in.readInt();
	}


	public ActionItem(String title, String subTitle, int type, String query) {
		setTitle(title);
		this.label = subTitle;
		this.type = type;
		// Types 30 and 31 get a colored drawable; any other type stores 0, which bindTitleViews
		// treats as no icon.
		switch (type) {
			case 30:
				iconRes = R.drawable.ic_menu_catalog_color;
				break;
			case 31:
				iconRes = R.drawable.ic_menu_history_install_color;
				break;
			default:
				iconRes = 0;
				break;
		}
		highlight(query);
	}

	@Override
	public CharSequence getLabel() {
		return null;
	}

	@Override
	public void bindTitleViews(ViewRefs holder) {
		super.bindTitleViews(holder);
		String label = this.label;
		if (holder.subtitleView != null) {
            // With no subtitle the title may wrap to two lines; with a subtitle, the title is held
            // to a single line.
            if (TextUtils.isEmpty(label)) {
                if (holder.titleView != null) {
                    holder.titleView.setSingleLine(false);
                    holder.titleView.setMaxLines(2);
                }
            } else {
                if (holder.titleView != null) {
                    holder.titleView.setSingleLine(true);
                    holder.titleView.setMaxLines(1);
                }
            }
			bindText(holder.subtitleView, label);
		}
		if (holder.iconView != null && iconRes != 0) {
			holder.iconView.setVisibility(View.VISIBLE);
			holder.iconView.setImageResource(iconRes);
		}
	}

	@Override
	public int getViewType() {
		return type;
	}


	@Override
	public int getLayoutRes(Context context) {
		return 0;
	}

	@Override
	public int getExtraLayout(Context context) {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		super.writeToParcel(parcel, i);
        parcel.writeString(label);
        parcel.writeInt(iconRes);
        parcel.writeInt(type);
	}


    public final static Creator<ActionItem> CREATOR =
            new Creator<ActionItem>() {
                public ActionItem createFromParcel(Parcel source) {
                    return new ActionItem(source);
                }

                public ActionItem[] newArray(int size) {
                    return new ActionItem[size];
                }
            };

}
