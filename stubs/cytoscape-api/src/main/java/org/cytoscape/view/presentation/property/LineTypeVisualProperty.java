package org.cytoscape.view.presentation.property;

import org.cytoscape.view.presentation.property.values.LineType;

// Stand-in for the Cytoscape 3 presentation API: the line types.
public final class LineTypeVisualProperty {
    public static final LineType SOLID = new LineType("SOLID");
    public static final LineType DASH_DOT = new LineType("DASH_DOT");

    private LineTypeVisualProperty() {
    }
}
