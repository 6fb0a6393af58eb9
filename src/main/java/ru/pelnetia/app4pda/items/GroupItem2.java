/*
 * A list row for an app group that shows the group name, a badge with a count and an icon loaded
 * through ImageFetcher. Its value is "groups/" followed by the group name, and it reports a fixed
 * level and view type of 5. setCount stores a new count, raises a flag on the item and returns
 * true only when the value differs from the current one. Count, sort order, name and id are
 * parceled, and the Parcel constructor reads them in the order writeToParcel writes them.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.readystatesoftware.viewbadger.BadgeView;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.icon.ImageFetcher;

public class GroupItem2 extends ListItem implements Node {
    public static final Parcelable.Creator<GroupItem2> CREATOR = new Parcelable.Creator<GroupItem2>() {
        @Override
        public GroupItem2 createFromParcel(Parcel in) {
            return new GroupItem2(in);
        }

        @Override
        public GroupItem2[] newArray(int size) {
            return new GroupItem2[size];
        }
    };
    /**
     * Number shown in the badge; change it through setCount so the change flag is raised.
     */
    private int count;
    private String groupName;
    private int sortOrder;
    private int id;

    public GroupItem2() {
    }

    /**
     * Read order must match writeToParcel: superclass fields, then count, sort order, group
     * name and id.
     */
    protected GroupItem2(Parcel in) {
        super(in);
        // count starts at 0, so restoring any non-zero count through setCount also sets the change
        // flag on the new object.
        setCount(in.readInt());
        setSortOrder(in.readInt());
        setGroupName(in.readString());
        id = in.readInt();
    }

    @Override
    public String getTitle() {
        return groupName;
    }

    @Override
    public CharSequence getLabel() {
        return null;
    }

    @Override
    public String getHint() {
        return null;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public int getPosition() {
        return 0;
    }

    /**
     * Example: a group named "Games" gives "groups/Games"; a null name gives "groups/null" through
     * string concatenation.
     */
    @Override
    public Object getValue() {
        return "groups/" + groupName;
    }

    @Override
    public int getLevel() {
        return 5;
    }

    @Override
    protected ItemHolder createHolder(View view) {
        return new ViewHolder(view);
    }

    /**
     * Setting the same count again returns false and leaves the flags untouched; a different value
     * is stored, flag 131072 is set and true is returned.
     */
    public boolean setCount(int count) {
        if (this.count != count) {
            this.count = count;
            setFlags(131072);
            return true;
        }
        return false;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    @Override
    public void bindHolder(ItemHolder holder) {
        // The superclass binds the common views first; the badge and icon are filled only when the
        // holder is this class's ViewHolder, which createHolder produces.
        super.bindHolder(holder);
        if (holder == null || !(holder instanceof ViewHolder)) {
            return;
        }
        ViewHolder vh = (ViewHolder) holder;
        // The layout may lack a badge or an icon, so each view is null-checked before use.
        if (vh.badgeView != null) {
            vh.badgeView.setText(String.valueOf(count));
        }
        if (vh.iconView != null) {
            // The item itself is passed to the fetcher, which uses it to pick the image for the
            // icon view.
            ImageFetcher.getInstance(holder.getContext()).loadImage(this, vh.iconView);
        }
    }

    @Override
    public int getViewType() {
        return 5;
    }

    public int getCount() {
        return count;
    }

    /**
     * The server's group id, sent back as "group_id" when the group's apps are listed.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int getLayoutRes(Context context) {
        return R.layout.list_item_group;
    }

    @Override
    public int getExtraLayout(Context context) {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(getCount());
        dest.writeInt(getSortOrder());
        dest.writeString(getGroupName());
        // id is written last, matching the last read in the Parcel constructor.
        dest.writeInt(id);
    }

    static class ViewHolder extends ListItem.ItemHolder {
        BadgeView badgeView;
        ImageView iconView;

        /**
         * Looks up the optional badge and icon views once per inflated view; the text scale is
         * applied to the badge as to other text.
         */
        ViewHolder(View convertView) {
            super(convertView);
            badgeView = (BadgeView) convertView.findViewById(R.id.badge);
            iconView = (ImageView) convertView.findViewById(R.id.icon);
            applyTextScale(badgeView);
        }
    }
}
