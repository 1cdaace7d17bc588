package org.cytoscape.model;

import java.util.Set;

// Stand-in for the Cytoscape 3 model API: the networks known to the desktop.
public interface CyNetworkManager {
    void addNetwork(CyNetwork network);

    void destroyNetwork(CyNetwork network);

    Set<CyNetwork> getNetworkSet();

    CyNetwork getNetwork(long suid);

    boolean networkExists(long suid);
}
