package org.cytoscape.view.model;

import java.util.Collection;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;

// Stand-in for the Cytoscape 3 view API: the view of a network with its node and edge views.
public interface CyNetworkView extends View<CyNetwork> {
    Collection<View<CyNode>> getNodeViews();

    Collection<View<CyEdge>> getEdgeViews();

    View<CyNode> getNodeView(CyNode node);

    View<CyEdge> getEdgeView(CyEdge edge);

    void fitContent();

    void fitSelected();

    void updateView();
}
