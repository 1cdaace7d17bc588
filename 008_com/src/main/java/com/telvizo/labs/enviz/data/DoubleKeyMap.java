/*
 * Table of values stored and read by a pair of keys, counted by size and walked with an
 * AttributeWriter.
 */
package com.telvizo.labs.enviz.data;

public interface DoubleKeyMap {

    public Object get (Object key1, Object key2);

    public void putEntry (Object key1, Object key2, Object value);

    public void visitEntries (AttributeWriter attributeWriter);

    public int size ();

    public boolean contains (Object key1, Object key2);

    public boolean contains (Object key1);
}
