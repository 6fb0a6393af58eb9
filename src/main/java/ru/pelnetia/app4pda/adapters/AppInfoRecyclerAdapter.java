/*
 * Adapts a SectionedInfoList to a RecyclerView and turns the list's record of what changed into
 * fine-grained notify calls. Each item builds and binds its own holder. Holders get their
 * listeners when attached to the window and lose them when detached or recycled. dispatchDiff
 * reads the list's ignored, matched and position-name sets and collapses affected positions into
 * runs with RangeList. It reports removals, then insertions, then changes, and finally calls
 * items.reset(), so it must run once after each update of the list and before the next.
 */
package ru.pelnetia.app4pda.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.items.ListItem;
import ru.pelnetia.app4pda.items.SectionedInfoList;

public class AppInfoRecyclerAdapter extends RecyclerView.Adapter {
    private final String logTag = "AppInfoRecyclerAdapter";

    private final String label;
    private final int holderStyle;
    private SectionedInfoList<? extends ListItem> items;
    private PrefHelper settings;

    public AppInfoRecyclerAdapter(Context context, SectionedInfoList<? extends ListItem> items, String label, int style) {
        settings = PrefHelper.getInstance(context);
        this.items = items;
        this.label = label;
        holderStyle = style;
    }


    private void logDebug(String message) {
        if (settings != null && settings.isExtendedLog()) {
            Log.d(logTag, message);
        }
    }

    /**
     * A viewType above 100 has 100 removed, so 103 matches item type 3. The first item of that
     * type builds the holder with this adapter's label. If no item matches, null is returned.
     */
    public ListItem.ItemHolder createHolder(ViewGroup parent, int viewType) {
        if (viewType > 100)
            viewType -= 100;
        int index = -1;
        for (int i = 0; i < getItemCount(); i++) {
            ListItem item = getItem(i);
            if (item == null)
                continue;
            if (item.getViewType() == viewType) {
                index = i;
                break;
            }
        }
        if (index >= 0 && index < getItemCount()) {
            return getItem(index).createViewHolder(parent, label, holderStyle);
        } else {
            return null;
        }
    }

    public ListItem getItem(int index) {
        if (index >= 0 && index < items.size()) {
            return items.getItem(index);
        } else {
            logDebug("getItem returned null from position = " + index);
            return null;
        }
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Calls the base hook and then hooks up the holder's listeners. detachHolder and recycleHolder
     * undo this, so listeners live only while the view is on screen.
     */
    public void attachHolder(ListItem.ItemHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.attachListeners();
    }

    public void bindHolder(ListItem.ItemHolder holder, int index) {
        ListItem item = getItem(index);
        if (item != null) {
            item.attachHolder(holder);
        }
    }

    /**
     * One run of consecutive adapter positions, from start through start + length - 1.
     */
    class Range {
        int start;
        int length;

        @Override
        public String toString() {
            return "Range [start : " + start + "; length : " + length + "]";
        }
    }

    /**
     * Keeps runs of positions ordered by start, ascending here and descending in
     * DescendingRangeList. Runs that touch are joined so each notify call covers a whole block.
     */
    class RangeList {
        List<Range> ranges = new ArrayList<>();

        boolean isDescending() {
            return false;
        }

        /**
         * Returns the index of the first run whose start comes after the new one in the list's
         * order, or the end of the list. Once index is set to i, later i values fail the index > i
         * test, so the first hit wins.
         */
        int findInsertIndex(Range range) {
            int index = ranges.size();
            for (int i = 0; i < ranges.size(); i++) {
                Range r = ranges.get(i);
                if (index > i && (!isDescending() && range.start < r.start || isDescending() && range.start > r.start)) {
                    index = i;
                }
            }
            return index;
        }

        void addPosition(int position) {
            Range range = findRangeAt(position);
            if (range == null) {
                range = new Range();
                range.start = position;
                range.length = 1;
                ranges.add(findInsertIndex(range), range);
            } else {
                // A position just before the range moves the start back. A position just after
                // it grows the length; one already inside changes nothing.
                if (position == range.start - 1) {
                    range.start = position;
                    range.length += 1;
                } else if (position == range.start + range.length) {
                    range.length += 1;
                }
            }
            // Growing one run can make it touch the next. Runs 2..4 and 6..7 plus position 5 give
            // 2..5, which the merge joins with 6..7 into start 2, length 6.
            mergeRanges();
        }

        /**
         * Matches a run that contains the position or touches it on either side, so a run starting
         * at 5 with length 3 accepts 4 through 8.
         */
        Range findRangeAt(int position) {
            for (Range r : ranges) {
                if (position >= r.start - 1 && position <= r.start + r.length) {
                    return r;
                }
            }
            return null;
        }

        // Joins ranges that directly follow one another
        void mergeRanges() {
            for (int i = 0; i < ranges.size(); i++) {
                Range r = ranges.get(i);
                int j = i + 1;
                while (j < ranges.size()) {

                    Range r2 = ranges.get(j);
                    if (r.start == r2.start + r2.length) {
                        r2.length += r.length;
                        ranges.remove(i);
                        r = r2;
                    } else if (r2.start == r.start + r.length) {
                        r.length += r2.length;
                        ranges.remove(j);
                    } else {
                        j++;
                    }
                }
            }
        }

        int size() {
            return ranges.size();
        }

        int getStart(int index) {
            return ranges.get(index).start;
        }

        int getLength(int index) {
            return ranges.get(index).length;
        }
    }

    /**
     * Sorts runs from the highest start down, so removals are reported from the end of the list
     * first and each earlier start stays valid after later runs are gone.
     */
    class DescendingRangeList extends RangeList {

        @Override
        boolean isDescending() {
            return true;
        }
    }

    public void dispatchDiff() {
        List<String> insertedOrMoved = new ArrayList<>(items.getIgnored());
        List<String> matched = new ArrayList<>(items.getMatched());

        // posMap maps old positions to names. Entries still in it after the first loop are
        // positions whose items are gone.
        SparseArray<String> posMap = items.getPositionNames();
        RangeList invalidated = new RangeList(),
                removedRanges = new DescendingRangeList(),
                addedRanges = new RangeList();

        // An ignored id whose new index still has an old name there counts as changed and is taken
        // out of posMap. Otherwise it is a new position, added only when it falls inside the list.
        for (String id : insertedOrMoved) {
            int index = items.sectionIndexOf(id);
            if (posMap.get(index) != null) {
                posMap.remove(index);
                invalidated.addPosition(index);
            } else {
                if (index >= 0 && index < items.size())
                    addedRanges.addPosition(index);
            }
        }

        for (int i = 0; i < posMap.size(); i++) {
            removedRanges.addPosition(posMap.keyAt(i));
        }

        for (String id : matched) {
            int index = items.sectionIndexOf(id);
            if (index >= 0 && index < items.size())
                invalidated.addPosition(index);
        }

        // When nothing was recorded, the whole data set is reported as changed instead.
        if (addedRanges.size() > 0 || removedRanges.size() > 0 || invalidated.size() > 0) {
            // Removals go first, highest runs first, and then insertions and changes are sent at
            // the positions found in the current list.
            for (int i = 0; i < removedRanges.size(); i++) {
                int pos = removedRanges.getStart(i), len = removedRanges.getLength(i);
                logDebug("notifyDataUpdated adapter [" + Integer.toHexString(super.hashCode()) + ", " + label + "] remove {start : " + pos + " length : " + len + "}");
                notifyItemRangeRemoved(pos, len);
            }

            for (int i = 0; i < addedRanges.size(); i++) {
                int pos = addedRanges.getStart(i), len = addedRanges.getLength(i);
                logDebug("notifyDataUpdated adapter [" + Integer.toHexString(super.hashCode()) + ", " + label + "] add {start : " + pos + " length : " + len + "}");
                notifyItemRangeInserted(pos, len);
            }

            for (int i = 0; i < invalidated.size(); i++) {
                int pos = invalidated.getStart(i), len = invalidated.getLength(i);
                logDebug("notifyDataUpdated adapter [" + Integer.toHexString(super.hashCode()) + ", " + label + "] update {start : " + pos + " length : " + len + "}");
                notifyItemRangeChanged(pos, len);
            }

        } else {
            logDebug("notifyDataSetChanged adapter [" + Integer.toHexString(super.hashCode()) + ", " + label + "]");
            notifyDataSetChanged();
        }
        // items.reset() runs after either branch, including the full refresh.
        items.reset();
    }

    public void detachHolder(ListItem.ItemHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.detachListeners();
    }

    public void recycleHolder(ListItem.ItemHolder holder) {
        super.onViewRecycled(holder);
        holder.detachListeners();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns 0 for an out-of-range position instead of a stable id.
     */
    @Override
    public long getItemId(int position) {
        long id = 0;
        if (position >= 0 && position < items.size()) {
            id = items.getItem(position).getStableId();
        } else {
            logDebug("getItemId returned 0 from position = " + position);
        }
        return id;
    }

    /**
     * Adds the offset from settings to the item's own type, and createHolder takes off 100 from
     * types above 100.
     */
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

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        attachHolder((ListItem.ItemHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachHolder((ListItem.ItemHolder) holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((ListItem.ItemHolder) holder);
    }

    @Override
    public String toString() {
        return super.toString() + " [" + label + "]";
    }
}
