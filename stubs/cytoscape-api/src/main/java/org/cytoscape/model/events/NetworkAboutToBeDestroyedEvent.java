package org.cytoscape.model.events;

import org.cytoscape.event.AbstractCyEvent;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNetworkManager;

// Stand-in for the Cytoscape 3 model API: a network is about to be destroyed.
public final class NetworkAboutToBeDestroyedEvent extends AbstractCyEvent<CyNetworkManager> {
    private final CyNetwork network;

    public NetworkAboutToBeDestroyedEvent(CyNetworkManager source, CyNetwork network) {
        super(source, NetworkAboutToBeDestroyedListener.class);
        this.network = network;
    }

    public CyNetwork getNetwork() {
        return network;
    }
}
