/*
 * A NewAppItem row with its own view type whose holder also shows a group name, filled from
 * getGroupName after the NewAppItem binding runs. It writes to the parcel exactly what NewAppItem
 * writes, and its private Parcel constructor is reached through CREATOR.
 */
package ru.pelnetia.app4pda.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import ru.pelnetia.app4pda.R;

public class GroupItem extends NewAppItem {

    public static final Parcelable.Creator<GroupItem> CREATOR = new Parcelable.Creator<GroupItem>() {
        @Override
        public GroupItem createFromParcel(Parcel in) {
            return new GroupItem(in);
        }

        @Override
        public GroupItem[] newArray(int size) {
            return new GroupItem[size];
        }
    };

    public GroupItem() {

    }

    private GroupItem(Parcel in) {
        super(in);
    }

    @Override
    public ItemHolder createHolder(View v) {
        return new GroupViewHolder(v);
    }

    @Override
    public void bindHolder(ItemHolder holder) {
        super.bindHolder(holder);
        // Holders of any other type keep only the NewAppItem binding.
        if(holder == null || !(holder instanceof GroupViewHolder)) return;
        GroupViewHolder h = (GroupViewHolder)holder;
        if(h.groupNameView != null) {
            h.groupNameView.setText(getGroupName());
        }
    }

    @Override
    public int getViewType() {
        return 6;
    }

    /**
     * Extends NewAppViewHolder, so NewAppItem's binding still finds its own views in the same
     * holder.
     */
    static class GroupViewHolder extends NewAppViewHolder {
        TextView groupNameView;

        GroupViewHolder(View v) {
            super(v);
            groupNameView = (TextView) v.findViewById(R.id.group_name);
            applyTextScale(groupNameView);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
