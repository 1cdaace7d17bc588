package org.cytoscape.view.vizmap;

import org.cytoscape.view.model.VisualProperty;

// Stand-in for the Cytoscape 3 vizmap API: makes one kind of mapping (discrete, continuous or passthrough).
public interface VisualMappingFunctionFactory {
    <K, V> VisualMappingFunction<K, V> createVisualMappingFunction(String attributeName, Class<K> attrValueType, VisualProperty<V> vp);
}
