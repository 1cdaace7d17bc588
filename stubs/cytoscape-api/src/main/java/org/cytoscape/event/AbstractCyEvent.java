// Stand-in for the Cytoscape 3 event API: an event with its source and the listener type it goes to.
package org.cytoscape.event;

public abstract class AbstractCyEvent<S> {
    private final S source;
    private final Class<? extends CyListener> listenerClass;

    protected AbstractCyEvent(S source, Class<? extends CyListener> listenerClass) {
        this.source = source;
        this.listenerClass = listenerClass;
    }

    public S getSource() {
        return source;
    }

    public Class<? extends CyListener> getListenerClass() {
        return listenerClass;
    }
}
