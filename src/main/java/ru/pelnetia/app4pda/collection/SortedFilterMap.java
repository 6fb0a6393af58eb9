/*
 * Keeps a concurrent key-to-value map together with a list of its keys ordered by their values,
 * plus an optional filtered subset of that list, so items can be read by position. When a value
 * comparator is set, put places each new or changed key through placeSorted and binarySearch;
 * otherwise it appends new keys. remove and removeKeys drop keys from both lists. applyFilter
 * rebuilds the subset from the ItemFilter given to setFilter, and from then until clearFilter,
 * getAt and size work on the subset. Keys can also be collected under a second key with putInGroup
 * and read back as values with getGroup.
 */
package ru.pelnetia.app4pda.collection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.RandomAccess;
import java.util.concurrent.ConcurrentHashMap;

public class SortedFilterMap<K1, K2, V> extends ConcurrentHashMap<K1, V> {
    /**
     * Keys added through put, in display order; removeAt indexes and every hook position refer to
     * this list.
     */
    private List<K1> order = new ArrayList<K1>();
    /**
     * Subset of order rebuilt by applyFilter; getAt and size use it only while filtered is true.
     */
    private List<K1> filteredOrder = new ArrayList<K1>();

    private Comparator<? super V> valueComparator;
    /**
     * Orders keys by looking up their current values, so changing a value without going through
     * put or placeSorted leaves order stale; with no comparator and no Comparable values every
     * pair counts as equal.
     */
    private Comparator<K1> keyComparator = new Comparator<K1>() {
        @Override
        public int compare(K1 o1, K1 o2) {
            V v1 = get(o1);
            V v2 = get(o2);
            if (valueComparator != null) {
                return valueComparator.compare(v1, v2);
            } else if (v1 instanceof Comparable) {
                return ((Comparable<V>) v1).compareTo(v2);
            } else {
                return 0;
            }
        }
    };

    /**
     * Created on the first putInGroup and reset to null by clear.
     */
    private Map<K2, List<K1>> groups;
    private ItemFilter filter;
    private boolean filtered;

    public SortedFilterMap() {
    }

    public SortedFilterMap(Comparator<? super V> comparator) {
        this.valueComparator = comparator;
    }

    /**
     * Searches a List for the specified object using the binary search algorithm.
     * The list must be sorted into ascending order according to the specified
     * {@link Comparator}.
     *
     * @param list       - the list to be searched.
     * @param value      - the object to search for.
     * @param comparator - the comparator used to sort the specified list.
     * @return the index of the requested object or (-(insertion point) - 1)
     * if the requested object is not present in the list.
     */
    public static <T> int binarySearch(List<? extends T> list, T value, Comparator<? super T> comparator) {
        // Without a comparator the list's natural ordering is used.
        if (comparator == null) {
            return Collections.binarySearch((List) list, value);
        }

        if (list instanceof RandomAccess) {
            int low = 0;
            int size = list.size();
            int high = size - 1;

            // Starting cmp at -1 and mid at size makes an empty list return -1, that is insertion
            // point 0.
            int cmp = -1;
            int mid = size;
            while (low <= high) {
                mid = (low + high) >>> 1;
                T midVal = list.get(mid);
                // Negated so that cmp > 0 means midVal sorts before value and the search moves
                // right.
                cmp = -comparator.compare(midVal, value);
                if (cmp > 0)
                    low = mid + 1;
                else if (cmp == 0) {
                    return mid;
                } else {
                    high = mid - 1;
                }
            }
            // On a miss the last probe sets the insertion point: mid if midVal sorted after value,
            // else mid + 1. For values 10, 20, 30 and 25 the probes hit 20 then 30, ending with
            // mid 2 and cmp < 0, which returns -3, insertion point 2.
            return -mid - (cmp < 0 ? 1 : 2);
        } else {
            // Sequential lists are scanned from the front to the first element that does not sort
            // before value, which is either the match or the insertion point.
            ListIterator<? extends T> it = list.listIterator();
            while (it.hasNext()) {
                int cmp = -comparator.compare(it.next(), value);
                if (cmp > 0) {
                    continue;
                } else if (cmp == 0) {
                    return it.previousIndex();
                } else {
                    return -it.previousIndex() - 1;
                }
            }
        }

        // Reached only when every element sorts before value, so it belongs at the end.
        return -list.size() - 1;
    }

    public V removeAt(int index) {
        // Indexes the full order list even while a filter is active.
        K1 k1 = order.get(index);
        return remove(k1);
    }

    public V putInGroup(K1 k1, K2 k2, V v) {
        V res = put(k1, v);
        if (groups == null) {
            groups = new HashMap<K2, List<K1>>();
        }
        List<K1> group = groups.get(k2);
        if (group == null) {
            group = new ArrayList<K1>();
        }
        // The key is appended on every call, so grouping the same key twice lists it twice.
        group.add(k1);
        groups.put(k2, group);
        return res;
    }

    public List<V> getGroup(K2 k2) {
        // Stays null until some key has been grouped; an unknown group key gives an empty list.
        List<V> res = null;
        if (groups != null) {
            res = new ArrayList<V>();
            List<K1> group = groups.get(k2);
            if (group != null) {
                for (int i = 0; i < group.size(); i++) {
                    // Values are looked up at call time, so they reflect later puts of the same
                    // key.
                    res.add(get(group.get(i)));
                }
            }
        }
        return res;
    }

    public void sort() {
        // Only order is resorted; filteredOrder and the hooks are left as they were.
        Collections.sort(order, keyComparator);
    }

    /**
     * Empty hook called after a key is inserted into order at pos.
     */
    public void onInserted(K1 k1, int pos) {
    }

    /**
     * Empty hook called after placeSorted moves a key within order.
     */
    public void onMoved(K1 k1, int from, int to) {
    }

    /**
     * Empty hook for a key that left order or, from applyFilter, was filtered out; pos is its
     * index in order.
     */
    public void onRemoved(K1 k1, int pos) {
    }

    public void applyFilter(String filterText) {
        // With no filter set nothing changes, and filtered keeps its value.
        if (filter != null) {
            filtered = true;
            filteredOrder.clear();
            for (int i = 0; i < order.size(); i++) {
                K1 k1 = order.get(i);
                V v = get(k1);
                if (filter.matches(v, filterText)) {
                    filteredOrder.add(k1);
                } else {
                    // Keys that fail the filter stay in order and in the map; only the hook hears
                    // of them.
                    onRemoved(k1, i);
                }
            }
        }
    }

    public void setComparator(Comparator<? super V> comparator) {
        this.valueComparator = comparator;
        Collections.sort(order, keyComparator);
    }

    public void removeKeys(List<K1> keys) {
        Map<K1, Integer> positions = new HashMap<K1, Integer>();

        // All positions are taken before any removal, so each one reported is from order as it
        // stood before the batch.
        for (K1 key : keys) {
            positions.put(key, indexOfKey(key));
        }

        for (K1 key : keys) {
            // super.remove bypasses this class's remove, whose list and hook work is done here
            // instead; the containsKey check leaves the lists alone if the key is back in the map.
            super.remove(key);
            if (!super.containsKey(key)) {
                int pos = positions.get(key);
                order.remove(key);
                filteredOrder.remove(key);
                onRemoved(key, pos);
            }
        }
    }

    public void setFilter(ItemFilter filter) {
        this.filter = filter;
    }

    public interface ItemFilter<V> {
        boolean matches(V item, String query);
    }

    /**
     * Hook called when placeSorted leaves a key where it was; placeSorted ignores the result.
     */
    public boolean shouldRefresh(K1 key, boolean replace) {
        return false;
    }

    public int indexOfKey(K1 k1) {
        return order.indexOf(k1);
    }

    /**
     * Returns -1 if k1 has no value. Otherwise it returns the position k1 takes in order. Note
     * that k1 is left out of order while it is searched.
     */
    public int placeSorted(K1 k1, boolean replace) {
        V v = get(k1);
        int added = -1;
        if (v != null) {
            int oldIndex = indexOfKey(k1);
            if (oldIndex >= 0) {
                // k1 is taken out so the search cannot stop on k1 itself, and put back so order is
                // unchanged until a move is decided.
                order.remove(oldIndex);
            }
            int index = binarySearch(order, k1, keyComparator);
            if (oldIndex >= 0) {
                order.add(oldIndex, k1);
            }

            if (index < 0) {
                // XOR with -1 flips every bit, turning -(insertion point) - 1 into the insertion
                // point; -3 becomes 2.
                index ^= -1;
            }
            if (oldIndex < 0) {
                order.add(index, k1);
                added = index;
                onInserted(k1, index);
            } else if (oldIndex != index) {
                int filteredIndex = filteredOrder.indexOf(k1);
                order.remove(k1);
                filteredOrder.remove(k1);
                // The insertion point was found with k1 left out, so it applies once k1 is
                // removed.
                order.add(index, k1);
                if (filteredIndex >= 0) {
                    // The filtered list is repositioned only if k1 was already in it.
                    int filteredPos = binarySearch(filteredOrder, k1, keyComparator);
                    filteredOrder.add(filteredPos < 0 ? filteredPos ^ -1 : filteredPos, k1);
                }
                added = index;
                onMoved(k1, oldIndex, index);
            } else {
                added = index;
                shouldRefresh(k1, replace);
            }
        }
        return added;
    }

    public V getAt(int index) {
        // While filtered, index counts only keys that passed the filter.
        if (!filtered) {
            return get(order.get(index));
        } else {
            return get(filteredOrder.get(index));
        }
    }

    public void clearFilter() {
        filtered = false;
        filteredOrder.clear();
    }

    public int placeKey(K1 key) {
        return placeSorted(key, false);
    }

    @Override
    public void clear() {
        super.clear();
        order.clear();
        clearFilter();
        groups = null;
    }

    @Override
    public V put(K1 key, V value) {
        V prev = super.put(key, value);
        // New keys are added only to order, so while filtered they appear through getAt only after
        // applyFilter runs again.
        if (valueComparator != null) {
            // replace is true only when a different value replaced an existing one, and reaches
            // shouldRefresh.
            placeSorted(key, prev != null && !prev.equals(value));
        } else if (prev == null) {
            order.add(key);
            onInserted(key, order.size() - 1);
        }
        return prev;
    }

    @Override
    public void putAll(Map<? extends K1, ? extends V> map) {
        for (Map.Entry<? extends K1, ? extends V> e : map.entrySet()) {
            // Each entry goes through put so order and the hooks see it.
            put(e.getKey(), e.getValue());
        }

        if (map instanceof SortedFilterMap) {
            if (((SortedFilterMap) map).groups != null) {
                if (groups == null) {
                    groups = new HashMap<K2, List<K1>>();
                }
                // Group lists are shared with the source map, and a group key present in both
                // takes the source's list.
                groups.putAll(((SortedFilterMap) map).groups);
            }
        }
    }

    @Override
    public V remove(Object key) {
        // The position is read before removal; an absent key still reaches onRemoved, with -1.
        int pos = indexOfKey((K1) key);
        V ret = super.remove(key);
        if (!super.containsKey(key)) {
            order.remove(key);
            filteredOrder.remove(key);
            onRemoved((K1) key, pos);
        }
        return ret;
    }

    @Override
    public int size() {
        // Counts the list that getAt indexes rather than the map's entries.
        return !filtered ? order.size() : filteredOrder.size();
    }
}
