package org.cytoscape.application.events;

import org.cytoscape.application.CyApplicationManager;
import org.cytoscape.event.AbstractCyEvent;
import org.cytoscape.view.model.CyNetworkView;

// Stand-in for the Cytoscape 3 application API: another view became the current one.
public final class SetCurrentNetworkViewEvent extends AbstractCyEvent<CyApplicationManager> {
    private final CyNetworkView view;

    public SetCurrentNetworkViewEvent(CyApplicationManager source, CyNetworkView view) {
        super(source, SetCurrentNetworkViewListener.class);
        this.view = view;
    }

    public CyNetworkView getNetworkView() {
        return view;
    }
}
