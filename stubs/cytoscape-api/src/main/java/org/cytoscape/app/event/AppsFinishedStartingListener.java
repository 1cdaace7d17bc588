package org.cytoscape.app.event;

import org.cytoscape.event.CyListener;

// Stand-in for the Cytoscape 3 app API: told once every app has started.
public interface AppsFinishedStartingListener extends CyListener {
    void handleEvent(AppsFinishedStartingEvent e);
}
