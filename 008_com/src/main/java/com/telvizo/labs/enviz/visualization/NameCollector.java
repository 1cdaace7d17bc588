/*
 * Visitor that adds to a caller-supplied set the inner key (the name) of each visited entry whose
 * value is not null. Because the target is a Set, a name seen under several outer keys is held
 * only once.
 */
package com.telvizo.labs.enviz.visualization;

import com.telvizo.labs.enviz.data.AttributeWriter;

import java.util.Set;

class NameCollector implements AttributeWriter {

    private final Set names;
    final EnrichmentBoundsManager manager;

    public NameCollector(EnrichmentBoundsManager manager, Set names) {
        this.manager = manager;
        this.names = names;
    }

    public final void collectNames(String key, String name, Double value) {
        // Entries with a null value are skipped, so only names that carry a value are collected.
        if (value != null) {
            names.add(name);
        }
    }

    @Override
    public final void visit(Object outerKey, Object innerKey, Object value) {
        // cast arguments to appropriate types of this implementation of the interface
        collectNames((String)outerKey, (String)innerKey, (Double)value);
    }
}
