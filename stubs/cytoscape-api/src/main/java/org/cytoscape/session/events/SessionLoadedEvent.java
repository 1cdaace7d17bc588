package org.cytoscape.session.events;

import org.cytoscape.event.AbstractCyEvent;
import org.cytoscape.session.CySession;

// Stand-in for the Cytoscape 3 session API: a session was loaded.
public final class SessionLoadedEvent extends AbstractCyEvent<Object> {
    private final CySession session;

    public SessionLoadedEvent(Object source, CySession session) {
        super(source, SessionLoadedListener.class);
        this.session = session;
    }

    public CySession getLoadedSession() {
        return session;
    }
}
