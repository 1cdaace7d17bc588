package org.cytoscape.model.events;

import org.cytoscape.event.CyListener;

// Stand-in for the Cytoscape 3 model API: told before a network is destroyed.
public interface NetworkAboutToBeDestroyedListener extends CyListener {
    void handleEvent(NetworkAboutToBeDestroyedEvent e);
}
