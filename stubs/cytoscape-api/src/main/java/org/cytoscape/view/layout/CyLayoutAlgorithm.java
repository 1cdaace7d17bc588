package org.cytoscape.view.layout;

import java.util.Collections;
import java.util.Set;

import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.work.TaskIterator;

// Stand-in for the Cytoscape 3 layout API: a layout that places node views.
public interface CyLayoutAlgorithm {
    /** Lays out every node view. */
    Set<View<CyNode>> ALL_NODE_VIEWS = Collections.emptySet();

    String getName();

    TaskIterator createTaskIterator(CyNetworkView networkView, Object layoutContext, Set<View<CyNode>> nodesToLayOut, String layoutAttribute);

    Object createLayoutContext();

    Object getDefaultLayoutContext();
}
