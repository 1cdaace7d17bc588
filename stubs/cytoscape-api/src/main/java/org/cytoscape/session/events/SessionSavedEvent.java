package org.cytoscape.session.events;

import org.cytoscape.event.AbstractCyEvent;

// Stand-in for the Cytoscape 3 session API: a session was saved.
public final class SessionSavedEvent extends AbstractCyEvent<Object> {
    public SessionSavedEvent(Object source) {
        super(source, SessionSavedListener.class);
    }
}
