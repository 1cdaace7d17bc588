/*
 * Orders RankedValue objects by ascending value with nulls first; compare casts its arguments, so
 * other types fail with ClassCastException.
 */
package com.telvizo.labs.enviz.data;

import java.util.Comparator;

public class RankedValueComparator implements Comparator {
    
    protected RankedValueComparator () {
    }

    public final int compareValues (RankedValue p1, RankedValue p2) {
        if (p1 == null && p2 == null) return 0;
        if (p1 == null) return -1;
        if (p2 == null) return 1;
        // Values are unboxed here; equal values return 0, and a stable sort then keeps them in
        // their earlier order.
        if (p1.getValue() > p2.getValue()) return 1;
        if (p1.getValue() < p2.getValue()) return -1;
        return 0;
    }

    @Override public final int compare (Object obj1, Object obj2) {
        return compareValues((RankedValue) obj1, (RankedValue) obj2);
    }
}
