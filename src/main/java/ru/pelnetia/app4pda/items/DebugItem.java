/*
 * Represents a non-selectable list row for a debug message: a title set through the base class, a
 * text shown in the holder's info view, an importance flag that picks the status, and a removable
 * flag with an optional detail string. The three-argument constructor makes a removable entry with
 * no detail. The four-argument one makes a fixed entry that carries a detail. All four fields go
 * through the parcel in the same order in writeToParcel and readFromParcel.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import ru.pelnetia.app4pda.R;

public class DebugItem extends ListItem {
    public static final Parcelable.Creator<DebugItem> CREATOR = new Parcelable.Creator<DebugItem>() {

        @Override
        public DebugItem createFromParcel(Parcel parcel) {
            return createItem(parcel);
        }

        @Override
        public DebugItem[] newArray(int i) {
            return createArray(i);
        }

        public DebugItem[] createArray(int i) {
            return new DebugItem[i];
        }

        public DebugItem createItem(Parcel parcel) {
            return new DebugItem(parcel);
        }
    };

    private String text;
    private boolean important;
    private boolean removable;
    private String detail;

    protected DebugItem(Parcel parcel) {
        super(parcel);
    }

    /**
     * Removable entry. The detail stays null.
     */
    public DebugItem(String title, String text, boolean important) {
        super();
        setTitle(title);
        this.text = text;
        this.important = important;
        this.removable = true;
    }

    /**
     * An entry with a detail is marked not removable, so isRemovable() returns false for it.
     */
    public DebugItem(String title, String text, boolean important, String detail) {
        super();
        setTitle(title);
        this.text = text;
        this.important = important;
        this.removable = false;
        this.detail = detail;
    }

    @Override
    public CharSequence getLabel() {
        return null;
    }

    @Override
    protected boolean isSelectable() {
        return false;
    }

    @Override
    protected ItemHolder createHolder(View view) {
        return new DebugViewHolder(view);
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        // Reads text, important as 1 or 0, removable as 1 or 0 and detail, in the order writeToParcel writes them.
        super.readFromParcel(parcel);
        text = parcel.readString();
        important = (parcel.readInt() == 1);
        removable = (parcel.readInt() == 1);
        detail = parcel.readString();
    }

    @Override
    public void bindHolder(ItemHolder holder) {
        super.bindHolder(holder);
        // Other holder types are ignored, and a layout without the info view gets no text set.
        if (holder != null && holder instanceof DebugViewHolder) {
            DebugViewHolder vh = (DebugViewHolder) holder;
            if (vh.infoView != null) {
                vh.infoView.setText(text);
            }
        }
    }

    @Override
    public int getViewType() {
        return 26;
    }

    public String getText() {
        return text;
    }

    @Override
    public int getLayoutRes(Context context) {
        return R.layout.list_item_new_debug;
    }

    public boolean isRemovable() {
        return removable;
    }

    @Override
    public int getExtraLayout(Context context) {
        return 0;
    }

    @Override
    public int getStatus(ItemHolder holder) {
        // Yields 21 for an important entry and 20 otherwise.
        return (important ? 1 : 0)+ 20;
    }

    public String getDetail() {
        return detail;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields are written first; readFromParcel calls super before reading text for the
        // same reason.
        super.writeToParcel(dest, flags);
        dest.writeString(text);
        dest.writeInt(important ? 1 : 0);
        dest.writeInt(removable ? 1 : 0);
        dest.writeString(detail);
    }

    static class DebugViewHolder extends ItemHolder {

        private TextView infoView;

        DebugViewHolder(View itemView) {
            super(itemView);
            // The info view may be missing from the layout, which is why bindHolder checks it for
            // null before use.
            infoView = (TextView) itemView.findViewById(R.id.info);
            applyTextScale(infoView);
        }
    }
}
