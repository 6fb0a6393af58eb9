/*
 * Exercises SortedFilterMap through its public calls. put and putInGroup add or replace a value
 * under a key, while getAt and size read the visible values in comparator order. The onMoved and
 * onInserted hooks are overridden to record position changes. Filtering is turned on with
 * setFilter followed by applyFilter, and is undone by clearFilter or clear. The third test checks
 * that later puts still pass through the filter in force and that clear also drops the groups.
 */
package ru.pelnetia.app4pda.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

public class SortedFilterMapTest {

    /**
     * Natural Double order, so index 0 holds the smallest visible value.
     */
    private static final Comparator<Double> ASCENDING = new Comparator<Double>() {
        @Override
        public int compare(Double a, Double b) {
            return a.compareTo(b);
        }
    };

    /**
     * Reads the visible values by index from 0 up to size(), so the list reflects the current
     * order after sorting and filtering.
     */
    private static List<Double> values(SortedFilterMap<String, Integer, Double> map) {
        List<Double> list = new ArrayList<>();
        for (int i = 0; i < map.size(); i++) {
            list.add(map.getAt(i));
        }
        return list;
    }

    @Test
    public void keepsOrderWhenValuesMove() {
        final List<String> events = new ArrayList<>();
        SortedFilterMap<String, Integer, Double> map = new SortedFilterMap<String, Integer, Double>(ASCENDING) {
            @Override
            public void onMoved(String key, int from, int to) {
                events.add(key + from + ">" + to);
            }
        };
        map.put("A", 1.0);
        map.put("B", 2.0);
        map.put("C", 3.0);
        // Raising A from 1.0 to 2.5 moves it from index 0 past B (2.0) to index 1, which is the
        // single onMoved event expected below.
        map.put("A", 2.5);
        assertEquals(Arrays.asList(2.0, 2.5, 3.0), values(map));
        assertEquals(Arrays.asList("A0>1"), events);
        map.put("C", 0.5);
        assertEquals(Arrays.asList(0.5, 2.0, 2.5), values(map));
        map.put("B", 10.0);
        assertEquals(Arrays.asList(0.5, 2.5, 10.0), values(map));
    }

    @Test
    public void reportsInsertedPositionOfUnsortedPut() {
        final List<Integer> positions = new ArrayList<>();
        // With no comparator, the two puts are reported at positions 0 and 1, in the order they
        // arrive.
        SortedFilterMap<String, Integer, Double> map = new SortedFilterMap<String, Integer, Double>() {
            @Override
            public void onInserted(String key, int pos) {
                positions.add(pos);
            }
        };
        map.put("A", 1.0);
        map.put("B", 2.0);
        assertEquals(Arrays.asList(0, 1), positions);
    }

    @Test
    public void filtersAndGroupsAsTheAppListUsesThem() {
        SortedFilterMap<String, Integer, Double> map = new SortedFilterMap<>(ASCENDING);
        map.putInGroup("a", 7, 3.0);
        map.putInGroup("b", 7, 1.0);
        map.putInGroup("c", 8, 2.0);
        map.setFilter(new SortedFilterMap.ItemFilter<Double>() {
            @Override
            public boolean matches(Double item, String query) {
                return item >= Double.parseDouble(query);
            }
        });
        // With query "2" only values of at least 2.0 stay visible, so b's 1.0 is hidden from
        // getAt. Group 7 still returns both a and b in insertion order.
        map.applyFilter("2");
        assertEquals(Arrays.asList(2.0, 3.0), values(map));
        assertEquals(Arrays.asList(3.0, 1.0), map.getGroup(7));
        // Replacing c's 2.0 with 4.0 re-sorts it behind a's 3.0 while the filter is still in
        // force.
        map.put("c", 4.0);
        assertEquals(Arrays.asList(3.0, 4.0), values(map));
        map.clearFilter();
        assertEquals(3, map.size());

        // The filter is applied again before clear, to check that clear empties both values and
        // groups and that putInGroup works again on the emptied map.
        map.applyFilter("2");
        map.clear();
        assertEquals(0, map.size());
        assertNull(map.getGroup(7));
        map.putInGroup("a", 7, 3.0);
        assertEquals(Arrays.asList(3.0), values(map));
        assertEquals(Arrays.asList(3.0), map.getGroup(7));
    }
}
