/*
 * Collects SortableItem objects into lists keyed by group() in one shared static map, then sorts
 * every list by index(). All register calls should precede sortGroups, because items added later
 * are appended unsorted.
 */
package grouping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import annotation.SortableItem;

public abstract class GroupRegistry {
    public static final Map groups = new HashMap();

    public static void register(SortableItem item) {
        String group = item.group();
        List<SortableItem> instances = (List) groups.get(group);
        if (instances == null) {
            instances = new ArrayList<>();
            groups.put(group, instances);
        }
        instances.add(item);
    }

    public static void sortGroups() {
        // Collections.sort is stable, so items with equal index keep their registration order;
        // indices 3, 1, 2 become 1, 2, 3.
        for (Map.Entry group : (Set<Map.Entry>) groups.entrySet()) {
            Collections.sort((List) groups.get(group.getKey()), new Comparator() {
                public int compareByIndex(SortableItem left, SortableItem right) {
                    return left.index() - right.index();
                }

                @Override
                public int compare(Object o, Object o2) {
                    return compareByIndex((SortableItem) o, (SortableItem) o2);
                }
            });
        }
    }
}
