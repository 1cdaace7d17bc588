/*
 * Four filter constants, each with a display label. fromLabel maps a label back to its constant
 * through a static table filled from those labels.
 */
package com.telvizo.labs.enviz.data;

import java.util.HashMap;
import java.util.Map;

public enum EnrichmentFilter {
    
    GO ("GO"),
    PATHWAY ("Pathway"),
    BIO_ENTITY ("BioEntity"),
    GENERIC_ANNOTATION ("GenericAnnotation");
    
    private final String label;

    /**
     * Filled in the static block below; the enum constants are built before it runs, so all four
     * labels are present.
     */
    private static final Map <String, EnrichmentFilter> lookup = new HashMap (6);
    
    static {
        for (EnrichmentFilter enrichFilter : getValues()) {
            lookup.put(enrichFilter.toString(), enrichFilter);
        }
    }
    
    public static final EnrichmentFilter[] getValues () {
        return values().clone();
    }

    EnrichmentFilter (String label) {
        this.label = label;
    }

    public static final String getTypeKey () {
        return "Type";
    }

    @Override public final String toString () {
        return label;
    }
    
    public static final EnrichmentFilter fromLabel (final String label) {
        EnrichmentFilter value = lookup.get(label);
        // Unknown labels, null included, throw IllegalArgumentException; lookup uses the exact,
        // case-sensitive label.
        if (value == null) throw new IllegalArgumentException("Illegal label '"+ label +"' given to MoleculeType.getByValue()!");
        return value;
    }
}
