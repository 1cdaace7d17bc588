package org.cytoscape.application.events;

import org.cytoscape.event.AbstractCyEvent;

// Stand-in for the Cytoscape 3 application API: the desktop is shutting down.
public final class CyShutdownEvent extends AbstractCyEvent<Object> {
    public CyShutdownEvent(Object source) {
        super(source, CyShutdownListener.class);
    }
}
