package org.cytoscape.session.events;

import org.cytoscape.event.CyListener;

// Stand-in for the Cytoscape 3 session API.
public interface SessionAboutToBeLoadedListener extends CyListener {
    void handleEvent(SessionAboutToBeLoadedEvent e);
}
