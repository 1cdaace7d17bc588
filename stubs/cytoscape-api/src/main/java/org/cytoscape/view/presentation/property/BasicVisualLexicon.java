/*
 * Builds each visual property once, at class load, as a plain VisualProperty tagged with the model
 * type it targets. Cytoscape's own lexicon defines many more properties, such as NODE_X_LOCATION;
 * only the ones listed here exist in this stub.
 */
package org.cytoscape.view.presentation.property;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.VisualProperty;
import org.cytoscape.view.presentation.property.values.LineType;
import org.cytoscape.view.presentation.property.values.NodeShape;

// Stand-in for the Cytoscape 3 presentation API: the visual properties the app sets.
public final class BasicVisualLexicon {
    public static final VisualProperty<String> NETWORK_TITLE = new VisualProperty<>("NETWORK_TITLE", String.class, "", CyNetwork.class);
    public static final VisualProperty<Paint> NETWORK_BACKGROUND_PAINT = new VisualProperty<>("NETWORK_BACKGROUND_PAINT", Paint.class, Color.WHITE, CyNetwork.class);

    public static final VisualProperty<Paint> NODE_FILL_COLOR = node("NODE_FILL_COLOR", Paint.class, Color.GRAY);
    public static final VisualProperty<Paint> NODE_SELECTED_PAINT = node("NODE_SELECTED_PAINT", Paint.class, Color.YELLOW);
    public static final VisualProperty<NodeShape> NODE_SHAPE = node("NODE_SHAPE", NodeShape.class, NodeShapeVisualProperty.ELLIPSE);
    public static final VisualProperty<Double> NODE_WIDTH = node("NODE_WIDTH", Double.class, 60.0);
    public static final VisualProperty<Double> NODE_HEIGHT = node("NODE_HEIGHT", Double.class, 40.0);
    public static final VisualProperty<Integer> NODE_TRANSPARENCY = node("NODE_TRANSPARENCY", Integer.class, 255);
    public static final VisualProperty<String> NODE_LABEL = node("NODE_LABEL", String.class, "");
    public static final VisualProperty<Paint> NODE_LABEL_COLOR = node("NODE_LABEL_COLOR", Paint.class, Color.BLACK);
    public static final VisualProperty<Font> NODE_LABEL_FONT_FACE = node("NODE_LABEL_FONT_FACE", Font.class, new Font(Font.SANS_SERIF, Font.PLAIN, 12));
    public static final VisualProperty<Integer> NODE_LABEL_FONT_SIZE = node("NODE_LABEL_FONT_SIZE", Integer.class, 12);
    public static final VisualProperty<Integer> NODE_LABEL_TRANSPARENCY = node("NODE_LABEL_TRANSPARENCY", Integer.class, 255);
    public static final VisualProperty<Double> NODE_LABEL_WIDTH = node("NODE_LABEL_WIDTH", Double.class, 200.0);
    public static final VisualProperty<Paint> NODE_BORDER_PAINT = node("NODE_BORDER_PAINT", Paint.class, Color.BLACK);
    public static final VisualProperty<Double> NODE_BORDER_WIDTH = node("NODE_BORDER_WIDTH", Double.class, 0.0);
    public static final VisualProperty<LineType> NODE_BORDER_LINE_TYPE = node("NODE_BORDER_LINE_TYPE", LineType.class, LineTypeVisualProperty.SOLID);

    public static final VisualProperty<Double> EDGE_WIDTH = edge("EDGE_WIDTH", Double.class, 2.0);
    public static final VisualProperty<String> EDGE_TOOLTIP = edge("EDGE_TOOLTIP", String.class, "");
    public static final VisualProperty<Integer> EDGE_TRANSPARENCY = edge("EDGE_TRANSPARENCY", Integer.class, 255);
    public static final VisualProperty<Paint> EDGE_STROKE_SELECTED_PAINT = edge("EDGE_STROKE_SELECTED_PAINT", Paint.class, Color.RED);
    public static final VisualProperty<Paint> EDGE_STROKE_UNSELECTED_PAINT = edge("EDGE_STROKE_UNSELECTED_PAINT", Paint.class, Color.DARK_GRAY);

    private BasicVisualLexicon() {
    }

    private static <T> VisualProperty<T> node(String id, Class<T> type, T def) {
        return new VisualProperty<>(id, type, def, CyNode.class);
    }

    private static <T> VisualProperty<T> edge(String id, Class<T> type, T def) {
        return new VisualProperty<>(id, type, def, CyEdge.class);
    }
}
