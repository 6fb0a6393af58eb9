/*
 * Adapts a plain list of ListItem objects to a RecyclerView, letting each item build and fill its
 * own view holder. getItemViewType adds an offset from settings to the item's own type, and
 * createHolder removes 100 from types above 100 before finding the first item of that type to make
 * the holder. Items report stable ids, and a negative id falls back to the position.
 */
package ru.pelnetia.app4pda.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;

import java.util.List;

import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.items.ListItem;

public class AbsInfoRecyclerAdapter extends RecyclerView.Adapter {
    private final String logTag = "AbsInfoRecyclerAdapter";
    private final PrefHelper settings;
    private List<ListItem> items;
    private final int holderStyle;

    public AbsInfoRecyclerAdapter(Context context, List<ListItem> items, int style) {
        settings = PrefHelper.getInstance(context);
        this.items = items;
        holderStyle = style;
        setHasStableIds(true);
    }

    private void logDebug(String message) {
        if (settings != null && settings.isExtendedLog()) {
            Log.d(logTag, message);
        }
    }

    /**
     * The holder is made by the first item whose raw type matches, so all items sharing a type
     * must build the same kind of holder. For example, viewType 103 is looked up as type 3. With
     * no match, a RuntimeException is thrown.
     */
    public ListItem.ItemHolder createHolder(ViewGroup parent, int viewType) {
        int type = viewType;
        if (type > 100)
            type -= 100;
        int index = -1;
        for (int i = 0; i < getItemCount(); i++) {
            ListItem item = getItem(i);
            if (item == null)
                continue;
            if (item.getViewType() == type) {
                index = i;
                break;
            }
        }
        if (index >= 0 && index < getItemCount()) {
            return getItem(index).createViewHolder(parent, null, holderStyle);
        } else {
            throw new RuntimeException("HolderType not found (viewType = " + viewType + ")");
        }
    }

    /**
     * An out-of-range index yields null instead of throwing, and callers skip null items.
     */
    public ListItem getItem(int index) {
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        } else {
            logDebug("getItem returned null item (" + index + ")");
            return null;
        }
    }

    public void bindHolder(ListItem.ItemHolder holder, int index) {
        ListItem item = getItem(index);
        if (item != null) {
            item.attachHolder(holder);
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A negative stable id falls back to the position, so id -1 at position 4 gives 4.
     * hasStableIds is set in the constructor, so ids must stay unique.
     */
    @Override
    public long getItemId(int position) {
        long id = -1;
        if (position >= 0 && position < items.size()) {
            id = items.get(position).getStableId();
        }
        return id < 0 ? position : id;
    }

    @Override
    public int getItemViewType(int index) {
        int viewType;
        ListItem item = getItem(index);
        if (item != null) {
            int typeOffset = settings.getContextMenuOffset();
            viewType = typeOffset + item.getViewType();
        } else {
            logDebug("getItemViewType returned -1 view type (" + index + ")");
            viewType = 0;
        }
        return viewType;
    }

    //--------------- RecyclerView.Adapter methods ----------------------------

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
        bindHolder((ListItem.ItemHolder) viewHolder, index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }
}
