package org.cytoscape.view.vizmap.mappings;

import org.cytoscape.view.vizmap.VisualMappingFunction;

// Stand-in for the Cytoscape 3 vizmap API: maps listed column values to visual property values.
public interface DiscreteMapping<K, V> extends VisualMappingFunction<K, V> {
    <T extends V> void putMapValue(K key, T value);
}
