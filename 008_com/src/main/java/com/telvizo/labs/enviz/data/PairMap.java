/*
 * Two-level hash map that stores a value under an outer key and an inner key, keeping one inner
 * HashMap per outer key. An inner map is created on the first putEntry for its outer key and is
 * never removed, so every outer key present has at least one entry.
 */
package com.telvizo.labs.enviz.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class PairMap implements DoubleKeyMap {

    private final Map map;
    private final int outerCapacity;
    private final int innerCapacity;

    public PairMap() {
        this(0, 0);
    }

    /**
     * Each size becomes expected / 0.75 + 1 so the expected count fits under HashMap's default
     * load factor; for example 30 gives 30 / 0.75 + 1 = 41. A non-positive outer size gives 100,
     * and a non-positive inner size leaves inner maps at HashMap's default capacity.
     */
    public PairMap(int expectedOuterSize, int expectedInnerSize) {
        if (expectedOuterSize > 0) {
            this.outerCapacity = (int)((float)expectedOuterSize / 0.75F + 1.0F);
        } else {
            this.outerCapacity = 100;
        }

        if (expectedInnerSize > 0) {
            this.innerCapacity = (int)((float)expectedInnerSize / 0.75F + 1.0F);
        } else {
            this.innerCapacity = -1;
        }

        this.map = new HashMap(this.outerCapacity);
    }

    @Override
    public final Object get(Object outerKey, Object innerKey) {
        // A null key on either level reads as absent here, even though putEntry can store null
        // keys in the underlying HashMaps.
        if (outerKey != null && innerKey != null) {
            Map inner = (Map)this.map.get(outerKey);
            return inner == null ? null : inner.get(innerKey);
        } else {
            return null;
        }
    }

    @Override
    public final void visitEntries(AttributeWriter writer) {
        // Visit order follows HashMap iteration, not insertion order.
        Iterator outerIterator = this.map.entrySet().iterator();

        while(outerIterator.hasNext()) {
            Entry outerEntry = (Entry)outerIterator.next();
            Iterator innerIterator = ((Map)outerEntry.getValue()).entrySet().iterator();

            while(innerIterator.hasNext()) {
                Entry innerEntry = (Entry)innerIterator.next();
                writer.visit(outerEntry.getKey(), innerEntry.getKey(), innerEntry.getValue());
            }
        }

    }

    @Override
    public final void putEntry(Object outerKey, Object innerKey, Object value) {
        Map inner = (Map)this.map.get(outerKey);
        if (inner == null) {
            if (this.innerCapacity < 0) {
                inner = new HashMap();
            } else {
                inner = new HashMap(this.innerCapacity);
            }

            this.map.put(outerKey, inner);
        }

        inner.put(innerKey, value);
    }

    @Override
    public final int size() {
        // Counts stored pairs, not outer keys: outer a holding x and y plus outer b holding z
        // gives 3.
        int total = 0;

        Entry entry;
        for(Iterator iterator = this.map.entrySet().iterator(); iterator.hasNext(); total += ((Map)entry.getValue()).size()) {
            entry = (Entry)iterator.next();
        }

        return total;
    }

    @Override
    public final boolean contains(Object outerKey, Object innerKey) {
        Map inner = (Map)this.map.get(outerKey);
        return inner != null && inner.containsKey(innerKey);
    }

    @Override
    public final boolean contains(Object outerKey) {
        return this.map.containsKey(outerKey);
    }
}
