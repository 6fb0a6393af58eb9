/*
 * A row with no data that is always enabled, shows a fixed error layout and has no label.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

import ru.pelnetia.app4pda.R;

public class DigestErrorItem extends ListItem {

    @Override
    public int getViewType() {
        return 12;
    }

    @Override
    public int getLayoutRes(Context context) {
        return R.layout.list_item_digest_error;
    }

    @Override
    public int getExtraLayout(Context context) {
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void bindHolder(ItemHolder holder) {
        // Skips the superclass binding entirely. Inside a StaggeredGridLayoutManager the row is
        // made full-span so it stretches across every column; other layout managers leave the
        // params untouched.
        if(holder == null) return;

        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if(params instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams)params).setFullSpan(true);
        }
    }

    @Override
    public CharSequence getLabel() {
        return null;
    }
}
