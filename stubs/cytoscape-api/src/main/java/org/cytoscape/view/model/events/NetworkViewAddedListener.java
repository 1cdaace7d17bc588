package org.cytoscape.view.model.events;

import org.cytoscape.event.CyListener;

// Stand-in for the Cytoscape 3 view API: told when a view is added.
public interface NetworkViewAddedListener extends CyListener {
    void handleEvent(NetworkViewAddedEvent e);
}
