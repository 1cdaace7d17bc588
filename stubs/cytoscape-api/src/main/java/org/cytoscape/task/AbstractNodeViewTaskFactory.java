package org.cytoscape.task;

import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;

// Stand-in for the Cytoscape 3 task API: a node context-menu entry, ready for any node of a view.
public abstract class AbstractNodeViewTaskFactory implements NodeViewTaskFactory {
    @Override
    public boolean isReady(View<CyNode> nodeView, CyNetworkView networkView) {
        return nodeView != null && networkView != null;
    }
}
