package com.telvizo.labs.enviz;

import com.telvizo.labs.enviz.attributes.AttributeAccess;
import com.telvizo.labs.enviz.visualization.ViewManagerApi;

import org.cytoscape.model.CyNetwork;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.events.NetworkViewAddedEvent;
import org.cytoscape.view.model.events.NetworkViewAddedListener;

/**
 * Rebuilds the ENViz visualization for each network view Cytoscape adds, unless the view manager
 * already reports ready or a session is being restored.
 */
class ViewRebuildListener implements NetworkViewAddedListener {

    final ENViz viz;

    ViewRebuildListener(ENViz viz) {
        this.viz = viz;
    }

    @Override
    public final void handleEvent(NetworkViewAddedEvent e) {

        // While the view manager is registering a view of its own, the event is ignored and this
        // view is not refreshed.
        if (ViewManagerApi.defaultInstance.isCreatingView()) {
            return;
        }

        // Don't rebuild views while a session is being loaded.
        if (ENViz.isRestoringSession(viz)) {
            return;
        }

        CyNetworkView newview = e.getNetworkView();

        System.err.println(
                "REBUILDING ENViz View for "
                        + AttributeAccess.getName(newview.getModel(),newview.getModel())
                        );

        // Rebuild the ENViz visualization for the new view.
        ViewManagerApi.defaultInstance.refreshView(newview);
    }
}
