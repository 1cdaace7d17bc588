/*
 * Lists the GO namespaces plus ALL, each with a text label. toString returns that label, and
 * fromLabel maps a label back to its constant.
 */
package com.telvizo.labs.enviz.visualization.go;

import java.util.HashMap;
import java.util.Map;

public enum GoTermCategory {
    BIOLOGICAL_PROCESS("biological_process"),
    MOLECULAR_FUNCTION("molecular_function"),
    CELLULAR_COMPONENT("cellular_component"), 
    ALL("All");

   private final String label;
   /**
    * Filled once in the static block, keyed by label, so fromLabel("molecular_function") gives
    * MOLECULAR_FUNCTION.
    */
   private final static Map BY_LABEL = new HashMap(6); 
   
    static  {
        for (GoTermCategory type : copyValues()) {
            BY_LABEL.put(type.toString(), type);
        }
    } 

    public final static GoTermCategory [] copyValues() {
        return values().clone();
    }
    
    private GoTermCategory(final String label) {
        this.label = label;
    }

    public final static String namespaceAttributeName() {
        return "GO_namespace_attribute";
    }

    @Override
    public final String toString() {
        return label;
    }

    public final static GoTermCategory fromLabel(final String aLabel) {
        final GoTermCategory type = (GoTermCategory)BY_LABEL.get(aLabel);

        // Any text that isn't one of the four labels, such as a constant's Java name, is rejected.
        if (type == null) {
            throw new IllegalArgumentException("Illegal label '" + aLabel + "' given to GOTermCategory.getByValue()!");
        }

        return type;
    }
}
