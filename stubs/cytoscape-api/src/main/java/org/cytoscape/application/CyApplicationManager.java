package org.cytoscape.application;

import org.cytoscape.model.CyNetwork;
import org.cytoscape.view.model.CyNetworkView;

// Stand-in for the Cytoscape 3 application API: the current network and view.
public interface CyApplicationManager {
    CyNetwork getCurrentNetwork();

    void setCurrentNetworkView(CyNetworkView view);
}
