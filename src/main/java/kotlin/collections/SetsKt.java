/*
 * Builds insertion-ordered sets. plus merges two sets into a new LinkedHashSet sized for both.
 * setOf returns EmptySet, a one-element set or a LinkedHashSet, depending on how many arguments it
 * gets.
 */
package kotlin.collections;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.ResultKt;

public abstract class SetsKt extends ResultKt {
    /**
     * Neither input is changed; elements of set come first, then any new ones from elements, and a
     * duplicate keeps its first position.
     */
    public static LinkedHashSet plus(Set set, Set elements) {
        Integer numValueOf = Integer.valueOf(elements.size());
        int iMapCapacity = set.size() + numValueOf.intValue();
        // Capacity comes from mapCapacity of the summed sizes, e.g. 3 + 4 = 7.
        LinkedHashSet linkedHashSet = new LinkedHashSet(MapsKt__MapsKt.mapCapacity(iMapCapacity));
        linkedHashSet.addAll(set);
        CollectionsKt__MutableCollectionsKt.addAll(linkedHashSet, elements);
        return linkedHashSet;
    }

    public static Set setOf(Object... elements) {
        if (elements.length != 0) {
            if (elements.length != 1) {
                // Duplicate arguments collapse; ("a", "b", "a") yields a two-element set ordered
                // a, b.
                LinkedHashSet linkedHashSet = new LinkedHashSet(MapsKt__MapsKt.mapCapacity(elements.length));
                int length = elements.length;
                int i = 0;
                while (i < length) {
                    Object obj = elements[i];
                    i++;
                    linkedHashSet.add(obj);
                }
                return linkedHashSet;
            }
            return ResultKt.setOf(elements[0]);
        }
        return EmptySet.INSTANCE;
    }
}
