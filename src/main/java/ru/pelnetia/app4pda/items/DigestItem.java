/*
 * A read-only list row for digest headings: date, section, subsection and plain header rows. The
 * kind code given to the constructor picks the layout and also serves as the view type, so each
 * kind gets its own holders. The layout and kind are written to a Parcel after the superclass data
 * and read back in the same order. When bound, the row spans every column of a staggered grid and
 * shows either a string resource for two fixed titles or the raw title.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

import ru.pelnetia.app4pda.R;

public class DigestItem extends ListItem {
    public static final Parcelable.Creator<DigestItem> CREATOR = new Parcelable.Creator<DigestItem>() {
        @Override
        public DigestItem createFromParcel(Parcel in) {
            return new DigestItem(in);
        }

        @Override
        public DigestItem[] newArray(int size) {
            return new DigestItem[size];
        }
    };
    private int layoutRes;
    private int kind;

    /**
     * Read order must match writeToParcel: superclass data, then layoutRes, then kind.
     */
    protected DigestItem(Parcel in) {
        super(in);
        layoutRes = in.readInt();
        kind = in.readInt();
    }

    public DigestItem(String title, int kind) {
        setTitle(title);
        this.kind = kind;
        // Only kinds 8 to 11 pick a layout; any other kind leaves layoutRes at 0.
        switch (kind) {
            case 8:
                layoutRes = R.layout.list_item_digest_date;
                break;
            case 9:
                layoutRes = R.layout.list_item_digest_section;
                break;
            case 10:
                layoutRes = R.layout.list_item_digest_subsection;
                break;
            case 11:
                layoutRes = R.layout.list_item_header;
                break;
        }
    }

    @Override
    public CharSequence getLabel() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void bindHolder(ItemHolder holder) {
        if (holder== null){
            return;
        }
        holder.itemView.setEnabled(isEnabled());
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        // Full span applies only when the list uses a StaggeredGridLayoutManager; other layout
        // managers keep their params unchanged.
        if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) layoutParams).setFullSpan(true);
        }
        int labelId = labelResId();
        if (holder.nameView != null) {
            // A non-zero id means labelResId matched one of its fixed titles, so the resource text
            // replaces the raw title.
            if (labelId != 0) {
                holder.nameView.setText(labelId);
            } else {
                holder.nameView.setText(getTitleText());
            }
        }
    }

    /**
     * Maps the exact titles "by app_name" and "by pack_name" to string resources; any other title
     * gives 0, which bindHolder treats as "show the title text".
     */
    private int labelResId() {
        if (getTitleText().equals("by app_name")) {
            return R.string.by_app_name;
        }
        if (getTitleText().equals("by pack_name")) {
            return R.string.by_pack_name;
        }
        return 0;
    }

    @Override
    public int getViewType() {
        return kind;
    }

    @Override
    public int getLayoutRes(Context context) {
        return layoutRes;
    }

    @Override
    public int getExtraLayout(Context context) {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(layoutRes);
        dest.writeInt(kind);
    }
}
