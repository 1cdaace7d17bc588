package org.cytoscape.app.event;

import org.cytoscape.event.AbstractCyEvent;

// Stand-in for the Cytoscape 3 app API: every app has started.
public final class AppsFinishedStartingEvent extends AbstractCyEvent<Object> {
    public AppsFinishedStartingEvent(Object source) {
        super(source, AppsFinishedStartingListener.class);
    }
}
