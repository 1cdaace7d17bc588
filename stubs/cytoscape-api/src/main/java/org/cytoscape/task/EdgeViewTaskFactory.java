package org.cytoscape.task;

import org.cytoscape.model.CyEdge;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.work.TaskIterator;

// Stand-in for the Cytoscape 3 task API: an edge's context-menu entry.
public interface EdgeViewTaskFactory {
    TaskIterator createTaskIterator(View<CyEdge> edgeView, CyNetworkView networkView);

    boolean isReady(View<CyEdge> edgeView, CyNetworkView networkView);
}
