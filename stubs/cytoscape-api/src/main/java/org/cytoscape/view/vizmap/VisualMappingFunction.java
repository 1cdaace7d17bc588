package org.cytoscape.view.vizmap;

import org.cytoscape.model.CyRow;
import org.cytoscape.view.model.VisualProperty;

// Stand-in for the Cytoscape 3 vizmap API: maps a column's value to a visual property value.
public interface VisualMappingFunction<K, V> {
    VisualProperty<V> getVisualProperty();

    V getMappedValue(CyRow row);
}
