package org.cytoscape.application.events;

import org.cytoscape.event.CyListener;

// Stand-in for the Cytoscape 3 application API: told when the desktop shuts down.
public interface CyShutdownListener extends CyListener {
    void handleEvent(CyShutdownEvent e);
}
