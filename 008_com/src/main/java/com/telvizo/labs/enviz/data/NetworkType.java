/*
 * Lists the network kinds the app tells apart. Each kind has a label that toString returns, that
 * getPossibleValues lists in declaration order and that getByValue maps back to the constant.
 */
package com.telvizo.labs.enviz.data;

import java.util.HashMap;
import java.util.Map;

public enum NetworkType {

    PIVOT_GO("PivotGO"),
    ENRICHMENT_GO("EnrichmentGO"),
    CUMULATIVE_GO("CumulativeGO"),
    EDGE_GO("EdgeGO"),
    PATHWAY("Pathway"),
    ENRICHMENT_PATHWAY("EnrichmentPathway"),
    ENRICHMENT_GENERIC("EnrichmentGeneric");

    private final String label;
    /**
     * Filled in the static block, because the constants are created before this field is
     * initialized.
     */
    private static final Map byLabel = new HashMap(6);

    private NetworkType(String label) {
        this.label = label;
    }

    public static final String asAttribute() {
        return "NetworkType";
    }

    @Override
    public final String toString() {
        return this.label;
    }

    public static final String[] getPossibleValues() {
        NetworkType[] types = values();
        String[] labels = new String[types.length];

        for(int i = 0; i < types.length; ++i) {
            labels[i] = types[i].toString();
        }

        return labels;
    }

    /**
     * Unlike EnrichmentType.parse there is no lenient mode: null gives null, but any unknown label
     * throws IllegalArgumentException.
     */
    public static final NetworkType getByValue(String label) {
        if (label == null) {
            return null;
        } else {
            NetworkType type = (NetworkType) byLabel.get(label);
            if (type == null) {
                throw new IllegalArgumentException("Illegal label '" + label + "' given to NetworkType.getByValue()!");
            } else {
                return type;
            }
        }
    }

    static {
        NetworkType[] types = values();
        int count = types.length;

        for(int i = 0; i < count; ++i) {
            NetworkType type = types[i];
            byLabel.put(type.toString(), type);
        }

    }
}
