package org.cytoscape.view.vizmap.mappings;

import org.cytoscape.view.vizmap.VisualMappingFunction;

// Stand-in for the Cytoscape 3 vizmap API: interpolates visual property values between numeric points.
public interface ContinuousMapping<K, V> extends VisualMappingFunction<K, V> {
    void addPoint(K value, BoundaryRangeValues<V> brv);
}
