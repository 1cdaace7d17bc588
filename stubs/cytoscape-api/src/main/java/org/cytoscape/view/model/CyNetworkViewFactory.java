package org.cytoscape.view.model;

import org.cytoscape.model.CyNetwork;

// Stand-in for the Cytoscape 3 view API: makes the view of a network.
public interface CyNetworkViewFactory {
    CyNetworkView createNetworkView(CyNetwork network);
}
