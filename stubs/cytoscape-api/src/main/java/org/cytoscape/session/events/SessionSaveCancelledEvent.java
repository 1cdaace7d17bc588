package org.cytoscape.session.events;

import org.cytoscape.event.AbstractCyEvent;

// Stand-in for the Cytoscape 3 session API: saving a session failed or was cancelled.
public final class SessionSaveCancelledEvent extends AbstractCyEvent<Object> {
    private final Exception exception;

    public SessionSaveCancelledEvent(Object source, Exception exception) {
        super(source, SessionSaveCancelledListener.class);
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
