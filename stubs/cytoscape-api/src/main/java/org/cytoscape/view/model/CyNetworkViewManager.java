package org.cytoscape.view.model;

import java.util.Collection;
import java.util.Set;

import org.cytoscape.model.CyNetwork;

// Stand-in for the Cytoscape 3 view API: the views shown on the desktop.
public interface CyNetworkViewManager {
    void addNetworkView(CyNetworkView view);

    Collection<CyNetworkView> getNetworkViews(CyNetwork network);

    Set<CyNetworkView> getNetworkViewSet();
}
