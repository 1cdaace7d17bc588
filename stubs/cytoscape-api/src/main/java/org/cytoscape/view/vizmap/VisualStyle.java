package org.cytoscape.view.vizmap;

import java.util.Set;

import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.VisualProperty;

// Stand-in for the Cytoscape 3 vizmap API: default values and mappings applied to a view.
public interface VisualStyle {
    String getTitle();

    void setTitle(String title);

    void addVisualMappingFunction(VisualMappingFunction<?, ?> mapping);

    VisualMappingFunction<?, ?> getVisualMappingFunction(VisualProperty<?> vp);

    <V, S extends V> void setDefaultValue(VisualProperty<V> vp, S value);

    <V> V getDefaultValue(VisualProperty<V> vp);

    Set<VisualPropertyDependency<?>> getAllVisualPropertyDependencies();

    void apply(CyNetworkView networkView);
}
