package org.cytoscape.session.events;

import org.cytoscape.event.AbstractCyEvent;

// Stand-in for the Cytoscape 3 session API: a session is about to be loaded.
public final class SessionAboutToBeLoadedEvent extends AbstractCyEvent<Object> {
    public SessionAboutToBeLoadedEvent(Object source) {
        super(source, SessionAboutToBeLoadedListener.class);
    }
}
