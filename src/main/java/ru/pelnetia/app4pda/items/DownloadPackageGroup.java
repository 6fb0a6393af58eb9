/*
 * Groups several downloaded files of one package into a single list row whose children are drawn
 * by a nested ChildAdapter inside the row's LinearListView. Children live in a SectionedInfoList
 * keyed by each file's getDescription(). Adding a child moves it to depth -1, sets flag 0x40000
 * and resets sortMode, so the next sort() applies its comparator again. Most row text, the icon
 * and describe() come from the first child. The adapter is made on the first bind and keeps the
 * listeners set before then, and it turns child clicks into ids that pack the group's adapter
 * position together with the child index.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import it.gmariotti.cardslib.library.prototypes.LinearListView;

import java.util.Comparator;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.icon.ImageFetcher;
import ru.pelnetia.app4pda.icon.ImageWorker;
import ru.pelnetia.app4pda.util.AppUtils;
import ru.pelnetia.app4pda.widget.ExtRecyclerView;

public class DownloadPackageGroup extends ListItem implements ItemSource {

    public static final Parcelable.Creator<DownloadPackageGroup> CREATOR = new Parcelable.Creator<DownloadPackageGroup>() {

        @Override
        public DownloadPackageGroup createFromParcel(Parcel parcel) {
            return createItem(parcel);
        }

        @Override
        public DownloadPackageGroup[] newArray(int i) {
            return createArray(i);
        }

        public DownloadPackageGroup[] createArray(int i) {
            return new DownloadPackageGroup[i];
        }

        public DownloadPackageGroup createItem(Parcel parcel) {
            return new DownloadPackageGroup(parcel);
        }
    };
    private ChildAdapter childAdapter;
    /**
     * The three listeners are copied into childAdapter only when bindHolder creates it, so they
     * must be set before the first bind to reach the children.
     */
    private ExtRecyclerView.ItemClickListener clickListener;
    private ExtRecyclerView.ItemLongClickListener longClickListener;
    /**
     * Local copy of the flag bits set through setFlags and cleared by clearFlags. Any non-zero
     * value keeps isHolderActive true.
     */
    private int flags;
    private SectionedInfoList<ListItem> items = new SectionedInfoList<>();
    private ExtRecyclerView.ItemSelectListener itemListener;
    /**
     * Reports getHolder(0)'s adapter position, or -1 when there is no holder. ChildAdapter folds
     * this value into click ids.
     */
    private LinearListView.a_2 positionProvider = new LinearListView.a_2() {

        @Override
        public int a() {
            ItemHolder itemholder = getHolder(0);
            if (itemholder != null) {
                return itemholder.getAdapterPosition();
            } else {
                return -1;
            }
        }
    };
    /**
     * -1 means no comparator mode is applied yet, so the next sort() call with a real mode sets
     * one.
     */
    private int sortMode;

    protected DownloadPackageGroup(Parcel parcel) {
        super(parcel);
        // Without this, the default 0 would make sort(0, ...) skip applying its comparator after
        // unparceling.
        sortMode = -1;
        // Restores the children written by writeToParcel's writeMap, using this class's loader for
        // the item classes.
        parcel.readMap(items, DownloadPackageGroup.class.getClassLoader());
    }

    /**
     * The group starts with one file. Further files are added through addItem.
     */
    public DownloadPackageGroup(DownloadFileItem item, Comparator<ListItem> comparator) {
        sortMode = -1;
        items = new SectionedInfoList<>(comparator);
        addItem(item);
    }

    @Override
    public boolean hasCount() {
        return false;
    }

    @Override
    public String getAppName() {
        // Relies on at least one child, as do getLabel, describe and hasExtra.
        return items.getItem(0).getAppName();
    }

    @Override
    public CharSequence getLabel() {
        StringBuilder sb = new StringBuilder();
        DownloadFileItem first = (DownloadFileItem) items.getItem(0);
        sb.append("<b>Имя пакета</b> : ").append(first.getPackageName());
        sb.append("<br><b>Имя приложения</b> : ").append(first.getAppName());
        sb.append("<br><b>Имя файла</b> : ").append(first.getSubtitle());
        sb.append("<br><b>Размер файла</b> : ").append(first.getSize());
        sb.append("<br><b>Версия</b> : ").append(first.getVersionName()).append(" (").append(first.getVersionCode()).append(")");
        sb.append("<br><b>Дата скачивания</b> : ").append(AppUtils.formatDate(first.getDownloadDate(), "dd.MM.yyyy HH:mm"));
        sb.append("<br><b>Тема на форуме</b> : ").append(first.getCount());
        // Unlike a single file's label, the group label ends with the number of files instead of a
        // CRC32 line.
        sb.append("<br><b>Файлов</b> : ").append(items.size());
        return Html.fromHtml(sb.toString());
    }

    @Override
    public int count() {
        return items.size();
    }

    public DownloadFileItem getFile(int i) {
        return (DownloadFileItem) items.getItem(i);
    }

    @Override
    public String describe() {
        return ((DownloadFileItem) items.getItem(0)).getPackageName();
    }

    @Override
    public int getExtraLayout(Context context) {
        return 0;
    }

    @Override
    public ListItem get(int i) {
        return getFile(i);
    }

    @Override
    public int getLayoutRes(Context context) {
        return R.layout.list_item_download_with_list;
    }

    @Override
    public boolean hasExtra() {
        return getFile(0).hasExtra();
    }

    /**
     * Removes the entry under key and returns its former section index. A single survivor goes
     * back to depth 0, so it no longer gets the in-group child view type (17).
     */
    @Override
    public int removeItem(String key) {
        int index = items.sectionIndexOf(key);
        items.remove(key);
        if (items.size() == 1) {
            items.getItem(0).setDepth(0);
        }
        // Sets 0x40000 in both the base flags and the local copy, which keeps isHolderActive true.
        setFlags(0x40000);
        // Removing the first section changes which child leads, so the next sort() applies its
        // comparator again.
        if (index == 0) {
            sortMode = -1;
        }
        return index;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    protected ItemHolder createHolder(View view) {
        return new GroupHolder(view);
    }

    public void sort(int mode, Comparator<ListItem> comparator) {
        // Does nothing when the mode is unchanged: after sort(2, a), a call to sort(2, b) keeps
        // comparator a. addItem and removal of index 0 reset sortMode to -1 to force a fresh
        // setComparator.
        if (sortMode != mode) {
            items.setComparator(comparator);
            sortMode = mode;
        }
    }

    protected void loadIcon(AppFileItem item, GroupHolder holder) {
        if (holder.icon != null) {
            ImageFetcher.getInstance(holder.getContext()).loadImage(item, holder.icon, new IconLoadCallback(holder));
        }
    }

    @Override
    public void bindHolder(ItemHolder holder) {
        super.bindHolder(holder);
        if (holder != null && (holder instanceof GroupHolder)) {
            GroupHolder groupHolder = (GroupHolder) holder;
            DownloadFileItem first = (DownloadFileItem) items.getItem(0);
            // The first child supplies the group icon.
            if (groupHolder.icon != null && hasFlags(groupHolder)) {
                loadIcon(first, groupHolder);
            }
            // Created once and reused on later binds, even for another holder, since it holds the
            // shared item list rather than any view.
            if (childAdapter == null) {
                childAdapter = new ChildAdapter(groupHolder.getContext(), items, positionProvider);
                childAdapter.setClickListener(clickListener);
                childAdapter.setLongClickListener(longClickListener);
                childAdapter.setItemListener(itemListener);
            }
            // Child views are removed only when hasFlags(holder) holds. Otherwise the existing
            // adapter is just passed again.
            if (groupHolder.childList != null) {
                if (hasFlags(holder)) {
                    groupHolder.childList.removeAllViews();
                }
                groupHolder.childList.a(childAdapter, positionProvider);
            }
        }
    }

    /**
     * Always passes 1.0 whatever alpha is, so the group row is never dimmed.
     */
    @Override
    void setHolderAlpha(ItemHolder holder, float alpha) {
        super.setHolderAlpha(holder, 1.0F);
    }

    public void addItem(DownloadFileItem item) {
        // Depth -1 makes the child use view type 17, the in-group layout.
        item.setDepth(-1);
        // Keyed by getDescription(): the file id for DownloadFileItem and the subtitle for
        // InstalledPackageItem2.
        items.addItem(item.getDescription(), item);
        setFlags(0x40000);
        sortMode = -1;
    }

    @Override
    public boolean setSelected(boolean selected) {
        // Uses int OR instead of || so every child is updated. The result is true when any child
        // reports true.
        int i = 0;
        for (int j = 0; j < items.size(); j++) {
            i |= items.getItem(j).setSelected(selected) ? 1 : 0;
        }

        return i != 0;
    }

    public void setClickListener(ExtRecyclerView.ItemClickListener listener) {
        clickListener = listener;
    }

    public void setItemListener(ExtRecyclerView.ItemSelectListener listener) {
        itemListener = listener;
    }

    public void setLongClickListener(ExtRecyclerView.ItemLongClickListener listener) {
        longClickListener = listener;
    }

    @Override
    public int getViewType() {
        return 16;
    }

    @Override
    protected void setFlags(int mask) {
        super.setFlags(mask);
        flags |= mask;
    }

    @Override
    public boolean isHolderActive(int key) {
        // The row stays active while any flag set through this group is still set.
        return super.isHolderActive(key) || flags != 0;
    }

    @Override
    protected void clearFlags(int mask) {
        super.clearFlags(mask);
        flags &= ~mask;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeMap(items);
    }

    private class IconLoadCallback implements ImageWorker.ImageLoadCallback {

        private GroupHolder holder;

        @Override
        public void onImageLoaded(Drawable drawable) {
            // The holder may have been rebound to another item by the time the image arrives. The
            // mask is applied only when a drawable came back and the holder's owner is still this
            // group.
            if (drawable != null && holder.owner != null && holder.owner.get() != null && holder.owner.get().equals(DownloadPackageGroup.this)) {
                holder.maskFlags(0xffffffef);
            }
        }

        private IconLoadCallback(GroupHolder groupHolder) {
            holder = groupHolder;
        }

    }


    private static class ChildAdapter extends BaseAdapter {

        /**
         * Shared by every child view. Each handler finds its position through the ChildHolder
         * stored as the view tag.
         */
        private View.OnClickListener clickHandler;
        private ExtRecyclerView.ItemClickListener clickListener;
        private final Context context;
        private View.OnLongClickListener longClickHandler;
        private ExtRecyclerView.ItemLongClickListener longClickListener;
        private final LinearListView.a_2 positionProvider;
        private ExtRecyclerView.ItemSelectListener itemListener;
        private final SectionedInfoList<ListItem> items;

        private class ChildHolder extends AppFileItem.AppFileHolder {
            /**
             * Updated in getView on every bind, so a recycled view reports its current row.
             */
            private int position;

            private ChildHolder(View view) {
                super(view);
                if (moreView != null) {
                    moreView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (itemListener != null) {
                                // Ids use the same packing as clicks.
                                itemListener.onMoreClick(view, getPositionId(position));
                            }
                        }
                    });
                }
            }
        }


        private ChildAdapter(Context context, SectionedInfoList<ListItem> items, LinearListView.a_2 provider) {
            clickHandler = new android.view.View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Object tag = view.getTag();
                    if (tag != null) {
                        if (tag instanceof ChildHolder) {
                            ChildHolder childHolder = (ChildHolder) tag;
                            if (clickListener != null) {
                                // The row id is passed as 0L, because the position id already
                                // carries both the group and the child.
                                clickListener.onItemClick(view, getPositionId(childHolder.position), 0L);
                            }
                        }
                    }
                }
            };
            longClickHandler = new android.view.View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    Object tag = view.getTag();
                    if (tag != null) {
                        if (tag instanceof ChildHolder) {
                            ChildHolder childHolder = (ChildHolder) tag;
                            if (longClickListener != null) {
                                return longClickListener.onItemLongClick(view, getPositionId(childHolder.position), 0L);
                            }
                        }
                    }
                    return false;
                }
            };
            this.context = context;
            this.items = items;
            positionProvider = provider;
        }

        // Child index (1-based) goes into the upper bits, the group's adapter position into the lower ones
        private int getPositionId(int childIndex) {
            int groupPosition = 0;
            if (positionProvider != null) {
                groupPosition = positionProvider.a();
            }
            // E.g. a group at adapter position 5 with child 0 gives 5 + 65536 = 65541, and child 2
            // gives 5 + 196608 = 196613. A null provider leaves the group part at 0.
            return groupPosition + ((childIndex + 1) << 16);
        }

        private int getChildLayoutId(Context context) {
            // Chosen per inflation from the UI layout preference, so a reused view keeps the
            // layout it was inflated with.
            if (PrefHelper.getInstance(context).getUiLayout() == 0) {
                return R.layout.list_item_download_child;
            } else {
                return R.layout.list_item_download_child_with_more;
            }
        }

        private void setClickListener(ExtRecyclerView.ItemClickListener listener) {
            clickListener = listener;
        }

        private void setItemListener(ExtRecyclerView.ItemSelectListener listener) {
            itemListener = listener;
        }

        private void setLongClickListener(ExtRecyclerView.ItemLongClickListener listener) {
            longClickListener = listener;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.getItem(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ChildHolder childHolder;
            // New views get the holder as their tag and the shared click handlers; reused views
            // take the holder back from the tag.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(getChildLayoutId(context), parent, false);
                childHolder = new ChildHolder(view);
                view.setTag(childHolder);
                view.setOnClickListener(clickHandler);
                view.setOnLongClickListener(longClickHandler);
            } else {
                childHolder = (ChildHolder) view.getTag();
            }
            childHolder.position = position;
            // Hands the holder to the child item at this position.
            items.getItem(position).attachHolder(childHolder);
            return view;
        }

    }

    class GroupHolder extends ItemHolder {

        private ImageView icon;
        private LinearListView childList;


        GroupHolder(View view) {
            super(view);
            // Either view may be absent from the layout, so bindHolder checks each for null.
            icon = (ImageView) view.findViewById(R.id.icon);
            childList = (LinearListView) view.findViewById(R.id.childs);
        }
    }

}
