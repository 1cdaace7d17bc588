package org.cytoscape.view.model.events;

import org.cytoscape.event.AbstractCyEvent;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.CyNetworkViewManager;

// Stand-in for the Cytoscape 3 view API: a view was added to the desktop.
public final class NetworkViewAddedEvent extends AbstractCyEvent<CyNetworkViewManager> {
    private final CyNetworkView view;

    public NetworkViewAddedEvent(CyNetworkViewManager source, CyNetworkView view) {
        super(source, NetworkViewAddedListener.class);
        this.view = view;
    }

    public CyNetworkView getNetworkView() {
        return view;
    }
}
