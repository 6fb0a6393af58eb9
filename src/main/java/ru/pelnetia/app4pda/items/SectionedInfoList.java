/*
 * Sorted, filterable keyed list in which one grouped entry (an ItemSource) can span several
 * visible positions. sections holds, for each visible position, an offset back to the underlying
 * entry and a sub-index into it. getItem and indexOfKey translate positions through it, and sort
 * and setComparator rebuild it because reordering changes the mapping. The base-class callbacks
 * onInserted, onMoved and onRemoved fill ignored and positionNames; tryFilter skips ignored keys
 * and records the keys it accepts in matched; reset clears all three.
 */
package ru.pelnetia.app4pda.items;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.pelnetia.app4pda.collection.SortedFilterMap;

public class SectionedInfoList<T extends ListItem> extends SortedFilterMap<String, Integer, T> {

    private final String title = "InfoList";
    private List<Section> sections;
    private int groupSize;
    private int mode;
    private SparseArray<String> positionNames = new SparseArray();
    private List<String> ignored = new ArrayList();
    private List<String> matched = new ArrayList();

    public SectionedInfoList() {
    }

    public SectionedInfoList(Comparator comparator) {
        super(comparator);
    }

    /**
     * Returns null for any index outside the section list, including when no sections were built,
     * so callers fall back to plain indexing.
     */
    private Section sectionAt(int index) {
        if (this.sections != null && index >= 0 && index < this.sections.size()) {
            return this.sections.get(index);
        }
        return null;
    }

    /**
     * Maps an underlying entry index to the first visible position whose section points at it;
     * with no sections or no match, the index is returned unchanged. Example: sections {0,0},{1,1}
     * both map to entry 0, so entry 0 gives position 0.
     */
    private int toItemIndex(int position) {
        if (this.sections != null && this.sections.size() > 0) {
            int count = this.sections.size();
            for (int i = 0; i < count; i++) {
                if (i - this.sections.get(i).offset == position) {
                    return i;
                }
            }
        }
        return position;
    }

    /**
     * Runs only when groupSize is positive. Position 0 maps to entry 0; each later position starts
     * at the entry the previous one used. If that entry is an ItemSource with children left, the
     * position stays on it at the next sub-index; otherwise it moves on to the next entry at
     * sub-index 0. Example: if entry 0 holds 3 children, position 1 gets offset 1 and sub-index 1.
     * super.getAt is used because this class's getAt already maps through sections.
     */
    private void rebuildSections() {
        if (this.groupSize > 0) {
            clearSections();
            this.sections.add(new Section());
            int count = size();
            for (int i = 1; i < count; i++) {
                Section section = new Section();
                section.offset = this.sections.get(i - 1).offset;
                int lastSubIndex = this.sections.get(i - 1).subIndex;
                ListItem item = super.getAt(i - section.offset - 1);
                if ((item instanceof ItemSource) && lastSubIndex < ((ItemSource) item).count() - 1) {
                    section.subIndex = lastSubIndex + 1;
                    section.offset++;
                }
                this.sections.add(section);
            }
        }
    }

    private void clearSections() {
        if (this.sections == null) {
            this.sections = new ArrayList();
        } else {
            this.sections.clear();
        }
    }

    public T putItem(String key, Integer groupSize, T item) {
        if (item != null) {
            return super.putInGroup(key, groupSize, item);
        }
        return null;
    }

    /**
     * The onItemAdded hook fires before the item is stored.
     */
    public T addItem(String key, T item) {
        onItemAdded(key, item);
        return super.put(key, item);
    }

    public void onItemAdded(String key, T item) {
    }

    @Override
    public void sort() {
        super.sort();
        rebuildSections();
    }

    @Override
    public void onInserted(String key, int index) {
        addKey(key, index);
    }

    @Override
    public void onMoved(String key, int oldPos, int newPos) {
        addKeyAt(key, oldPos, newPos);
    }

    public void addKey(String key, int index) {
        this.ignored.add(key);
    }

    public void addKeyAt(String key, int oldPos, int newPos) {
        this.positionNames.put(oldPos, key);
        this.ignored.add(key);
    }

    @Override
    public void setComparator(Comparator comparator) {
        super.setComparator(comparator);
        rebuildSections();
    }

    @Override
    public boolean shouldRefresh(String key, boolean hasModified) {
        return tryFilter(key, hasModified);
    }

    /**
     * A key passes when it is not in ignored, has an item, and either was modified or has an
     * active holder for the current mode; passing keys are appended to matched. Any other key is
     * left to the base class to decide.
     */
    public boolean tryFilter(String key, boolean hasModified) {
        T item = null;
        if (!this.ignored.contains(key) && (item = findItem(key)) != null) {
            if (hasModified || item.isHolderActive(this.mode)) {
                this.matched.add(key);
                return true;
            }
        }
        return super.shouldRefresh(key, hasModified);
    }

    @Override
    public int indexOfKey(String key) {
        return sectionIndexOf(key);
    }

    public int sectionIndexOf(String key) {
        return toItemIndex(super.indexOfKey(key));
    }

    @Override
    public T getAt(int index) {
        return getItem(index);
    }

    @Override
    public void onRemoved(String key, int index) {
        setKeyPosition(key, index);
    }

    /**
     * Negative indexes are dropped. For a key already in ignored, one of its entries is removed
     * from ignored; any other removed key is recorded under its old index.
     */
    public void setKeyPosition(String key, int index) {
        if (index >= 0) {
            if (this.ignored.contains(key)) {
                this.ignored.remove(key);
            } else {
                this.positionNames.put(index, key);
            }
        }
    }

    /**
     * When the list holds entries, keys whose item is not in items are removed and missing items
     * are added. After that, every item is put again under its describe() key, also when the list
     * started empty.
     */
    public void updateItems(List<T> items) {
        if (size() > 0) {
            List<String> keyTemp = new ArrayList();
            for (Object key : keySet()) {
                if (!items.contains(findItem(key))) {
                    keyTemp.add((String) key);
                }
            }
            if (keyTemp.size() > 0) {
                removeKeys(keyTemp);
            }
            for (T item : items) {
                if (!contains(item)) {
                    addItem(item.describe(), item);
                }
            }
        }
        for (T item : items) {
            addItem(item.describe(), item);
        }
    }

    /**
     * The underlying entry is found by subtracting the section's offset from the visible position;
     * for an ItemSource, its child at the section's sub-index is returned. When there is no
     * section, the base lookup is used directly.
     */
    public T getItem(int index) {
        Section section = sectionAt(index);
        if (section != null) {
            ListItem item = super.getAt(index - section.offset);
            if (item instanceof ItemSource) {
                return (T) ((ItemSource) item).get(section.subIndex);
            }
            return (T) item;
        }
        return super.getAt(index);
    }

    public void applyMode() {
        for (int i = 0; i < size(); i++) {
            getItem(i).removeHolderAt(this.mode);
        }
    }

    public SparseArray<String> getPositionNames() {
        return this.positionNames;
    }

    public T findItem(Object key) {
        return super.get(key);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public List<String> getIgnored() {
        return this.ignored;
    }

    public List<String> getMatched() {
        return this.matched;
    }

    public void reset() {
        this.ignored.clear();
        this.positionNames.clear();
        this.matched.clear();
    }

    @Override
    public T get(Object key) {
        return findItem(key);
    }

    @Override
    public T put(String k, T v) {
        // Routed through addItem so onItemAdded fires.
        return addItem(k, v);
    }

    @Override
    public T putInGroup(String key, Integer groupId, T item) {
        return putItem(key, groupId, item);
    }

    // Offset of the underlying entry and index inside a grouped entry for one visible position.
    private class Section {
        int offset;
        int subIndex;

        private Section() {
        }

        @Override
        public String toString() {
            return "[ " + this.offset + ", " + this.subIndex + " ]";
        }
    }
}
