// Stand-in for the Cytoscape 3 presentation API: the stroke of a line.
package org.cytoscape.view.presentation.property.values;

public final class LineType {
    private final String name;

    public LineType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
