package org.cytoscape.task;

import org.cytoscape.model.CyEdge;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;

// Stand-in for the Cytoscape 3 task API: an edge context-menu entry, ready for any edge of a view.
public abstract class AbstractEdgeViewTaskFactory implements EdgeViewTaskFactory {
    @Override
    public boolean isReady(View<CyEdge> edgeView, CyNetworkView networkView) {
        return edgeView != null && networkView != null;
    }
}
