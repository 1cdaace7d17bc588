/*
 * Names the two enrichment directions an edge can have; each carries a key that toString returns
 * and that parse maps back to the constant.
 */
package com.telvizo.labs.enviz.data;

import java.util.HashMap;
import java.util.Map;

public enum EnrichmentType {
    POS_ENRICHMENT("enrichments.positive"),
    NEG_ENRICHMENT("enrichments.negative");

    private final String jsonKey;
    /**
     * Filled in the static block, because the constants are constructed before this field is
     * initialized and so cannot register themselves in their constructor.
     */
    private static final Map byJsonKey = new HashMap(3);

    public static final EnrichmentType[] copyValues() {
        return values().clone();
    }

    private EnrichmentType(String jsonKey) {
        this.jsonKey = jsonKey;
    }

    public static final String getAttributeName() {
        return "interaction";
    }

    @Override
    public final String toString() {
        return this.jsonKey;
    }

    /**
     * A null label gives null; an unknown label gives null under NOERROR and
     * IllegalArgumentException under ERROR.
     */
    public static final EnrichmentType parse(String label, ErrorMode mode) {
        if (label == null) {
            return null;
        } else {
            EnrichmentType type = (EnrichmentType)byJsonKey.get(label);
            if (type == null && mode == ErrorMode.ERROR) {
                throw new IllegalArgumentException("Illegal label '" + label + "' given to EdgeType.getByValue()!");
            } else {
                return type;
            }
        }
    }

    static {
        EnrichmentType[] types = copyValues();
        int count = types.length;

        for(int i = 0; i < count; ++i) {
            EnrichmentType type = types[i];
            byJsonKey.put(type.toString(), type);
        }

    }
}
