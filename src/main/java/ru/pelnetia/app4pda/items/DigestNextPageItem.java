/*
 * A row with no data that is always enabled, shows a fixed next-page layout and has no label.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

import ru.pelnetia.app4pda.R;

public class DigestNextPageItem extends ListItem {

    @Override
    public int getViewType() {
        return 13;
    }

    @Override
    public int getLayoutRes(Context context) {
        return R.layout.list_item_digest_next_page;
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
        if(holder == null) return;
        // The item view's enabled state mirrors isEnabled, which is true here; the superclass
        // binding is not called.
        holder.itemView.setEnabled(isEnabled());
        // Inside a StaggeredGridLayoutManager the row spans every column; other layout params are
        // left as they are.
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
