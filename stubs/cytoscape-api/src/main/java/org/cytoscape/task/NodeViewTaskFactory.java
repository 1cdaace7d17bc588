package org.cytoscape.task;

import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.work.TaskIterator;

// Stand-in for the Cytoscape 3 task API: a node's context-menu entry.
public interface NodeViewTaskFactory {
    TaskIterator createTaskIterator(View<CyNode> nodeView, CyNetworkView networkView);

    boolean isReady(View<CyNode> nodeView, CyNetworkView networkView);
}
