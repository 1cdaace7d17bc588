package org.cytoscape.session.events;

import org.cytoscape.event.AbstractCyEvent;

// Stand-in for the Cytoscape 3 session API: loading a session failed or was cancelled.
public final class SessionLoadCancelledEvent extends AbstractCyEvent<Object> {
    private final Exception exception;

    public SessionLoadCancelledEvent(Object source, Exception exception) {
        super(source, SessionLoadCancelledListener.class);
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
