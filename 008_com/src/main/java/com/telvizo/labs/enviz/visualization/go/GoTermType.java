package com.telvizo.labs.enviz.visualization.go;

import java.util.HashMap;
import java.util.Map;

/** Represents the type from the GO term file for a given term. */
public enum GoTermType {
    TERM("term"), TYPEDEF("typedef"),INSTANCE("instance"),OTHER("other");

    private final String label;

    /**
     * Keys are the labels, which are all lowercase. This is why fromLabel lowercases its input,
     * making lookup case-insensitive.
     */
    private static final Map byLabel = new HashMap(6);

    static {
        GoTermType[] types = copyValues();
        for (int i = 0; i < types.length; i++) {
            GoTermType type = types[i];
            byLabel.put(type.toString(), type);
        }

    }

    /**
     * Returns a fresh array, so callers may change it without touching the enum.
     */
    public static final GoTermType[] copyValues() {
        return values().clone();
    }

    GoTermType(String label) {
        this.label = label;
    }

    public final String toString() {
        return label;
    }

    /**
     * @return GoTermType identified from input string. If parameter doesn't
     *         match a known type, returns OTHER
     */
    public static final GoTermType fromLabel(String label) {
        // A null label throws here. Any other unknown text maps to OTHER.
        GoTermType type = ((GoTermType) byLabel.get(label.toLowerCase()));
        if (type == null) {
            return OTHER;
        } else {
            return type;
        }
    }
}
