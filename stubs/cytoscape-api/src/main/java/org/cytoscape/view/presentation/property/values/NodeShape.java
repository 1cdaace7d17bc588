// Stand-in for the Cytoscape 3 presentation API: the shape of a node.
package org.cytoscape.view.presentation.property.values;

public final class NodeShape {
    private final String name;

    public NodeShape(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
