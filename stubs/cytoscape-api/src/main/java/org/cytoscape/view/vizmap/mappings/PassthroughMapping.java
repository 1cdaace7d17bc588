package org.cytoscape.view.vizmap.mappings;

import org.cytoscape.view.vizmap.VisualMappingFunction;

// Stand-in for the Cytoscape 3 vizmap API: the column's value is the visual property value.
public interface PassthroughMapping<K, V> extends VisualMappingFunction<K, V> {
}
