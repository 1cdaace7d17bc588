package org.cytoscape.application.events;

import org.cytoscape.event.CyListener;

// Stand-in for the Cytoscape 3 application API: told when the current view changes.
public interface SetCurrentNetworkViewListener extends CyListener {
    void handleEvent(SetCurrentNetworkViewEvent e);
}
