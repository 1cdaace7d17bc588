package org.cytoscape.view.presentation.property;

import org.cytoscape.view.presentation.property.values.NodeShape;

// Stand-in for the Cytoscape 3 presentation API: the node shapes.
public final class NodeShapeVisualProperty {
    public static final NodeShape ELLIPSE = new NodeShape("ELLIPSE");
    public static final NodeShape RECTANGLE = new NodeShape("RECTANGLE");

    private NodeShapeVisualProperty() {
    }
}
