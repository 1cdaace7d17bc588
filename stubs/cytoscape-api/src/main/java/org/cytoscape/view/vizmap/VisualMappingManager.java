package org.cytoscape.view.vizmap;

import java.util.Set;

import org.cytoscape.view.model.CyNetworkView;

// Stand-in for the Cytoscape 3 vizmap API: the styles of the desktop and which view uses which.
public interface VisualMappingManager {
    void addVisualStyle(VisualStyle style);

    Set<VisualStyle> getAllVisualStyles();

    VisualStyle getDefaultVisualStyle();

    VisualStyle getCurrentVisualStyle();

    void setCurrentVisualStyle(VisualStyle style);

    VisualStyle getVisualStyle(CyNetworkView view);

    void setVisualStyle(VisualStyle style, CyNetworkView view);
}
