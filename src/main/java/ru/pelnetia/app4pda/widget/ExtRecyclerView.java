package ru.pelnetia.app4pda.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import com.widget.recycler.DividerItemDecoration;

/**
 * RecyclerView that hands click, long click and "more" button listeners to the holders that
 * ListItem.createViewHolder makes, draws the dividers set in its layout attributes and reports the
 * long pressed row to context menus through RecyclerContextMenuInfo.
 */
public class ExtRecyclerView extends RecyclerView {
    private ItemClickListener onItemClickListener;
    private ItemLongClickListener onItemLongClickListener;
    private ItemSelectListener onMoreClickListener;
    private RecyclerContextMenuInfo contextMenuInfo;

    public ExtRecyclerView(Context context) {
        super(context);
    }

    public ExtRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExtRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Without divider attributes the decoration reserves and draws nothing.
        addItemDecoration(new DividerItemDecoration(context, attrs));
    }

    public ItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    /**
     * Holders take the listener when they are created, so it must be set before the first layout.
     */
    public void setOnItemClickListener(ItemClickListener listener) {
        onItemClickListener = listener;
    }

    public ItemLongClickListener getOnItemLongClickListener() {
        return onItemLongClickListener;
    }

    public void setOnItemLongClickListener(ItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    public ItemSelectListener getOnMoreClickListener() {
        return onMoreClickListener;
    }

    public void setOnMoreClickListener(ItemSelectListener listener) {
        onMoreClickListener = listener;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        // Only a row of this list (a direct child) opens a context menu, and the menu gets its
        // adapter position and id.
        int position = originalView.getParent() == this ? getChildAdapterPosition(originalView) : NO_POSITION;
        if (position == NO_POSITION) {
            return false;
        }
        contextMenuInfo = new RecyclerContextMenuInfo(originalView, position,
                getAdapter() != null ? getAdapter().getItemId(position) : NO_ID);
        return super.showContextMenuForChild(originalView);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    /**
     * Drops the listeners and the adapter, so the holders and the items they reference can be
     * collected.
     */
    public void release() {
        onItemClickListener = null;
        onItemLongClickListener = null;
        onMoreClickListener = null;
        contextMenuInfo = null;
        setOnCreateContextMenuListener(null);
        setAdapter(null);
    }

    public interface ItemClickListener {
        void onItemClick(View itemView, int position, long id);
    }

    public interface ItemLongClickListener {
        boolean onItemLongClick(View itemView, int position, long id);
    }

    public interface ItemSelectListener {
        void onMoreClick(View view, int position);
    }

    public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public final View targetView;
        public final int position;
        public final long id;

        public RecyclerContextMenuInfo(View targetView, int position, long id) {
            this.targetView = targetView;
            this.position = position;
            this.id = id;
        }
    }
}
