package com.telvizo.labs.enviz.data;

/**
 * Callback that PairMap.visitEntries calls once for each stored outer key, inner key and value.
 */
public interface AttributeWriter {

    void visit(Object outerKey, Object innerKey, Object value);
}
