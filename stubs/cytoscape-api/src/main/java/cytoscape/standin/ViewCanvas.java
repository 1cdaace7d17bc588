/*
 * Paints a view scaled to fit inside a 10-pixel margin and at most 1.5 times, drawing edges first
 * as straight lines between node centres, then nodes as rectangles or ellipses with centred
 * labels, placed by GridLayout.X and Y. A left click on a node toggles its SELECTED value, and a
 * right click lists the ready node or edge view task factories. Clicks map back through the
 * transform kept from the last paint, so before the first paint hit tests use the identity
 * transform. A Color's alpha is replaced by the transparency, clamped to 0 to 255, while other
 * paints ignore it.
 */
package cytoscape.standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.task.EdgeViewTaskFactory;
import org.cytoscape.task.NodeViewTaskFactory;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.view.presentation.property.BasicVisualLexicon;
import org.cytoscape.view.presentation.property.NodeShapeVisualProperty;

// Stand-in for the Cytoscape 3 desktop's view renderer: draws a network view scaled to fit, selects by click, and offers the node and edge context menus on right-click.
final class ViewCanvas extends JComponent {
    private static final long serialVersionUID = 1L;
    private final Desktop desktop;
    final CyNetworkView view;
    private AffineTransform toScreen = new AffineTransform();

    ViewCanvas(Desktop desktop, CyNetworkView view) {
        this.desktop = desktop;
        this.view = view;
        ((NetworkView) view).addRepainter(() -> SwingUtilities.invokeLater(this::repaint));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                View<CyNode> node = nodeAt(e.getX(), e.getY());
                View<CyEdge> edge = node == null ? edgeAt(e.getX(), e.getY()) : null;
                if (SwingUtilities.isRightMouseButton(e))
                    popup(node, edge).show(ViewCanvas.this, e.getX(), e.getY());
                else if (node != null)
                    view.getModel().getRow(node.getModel()).set(CyNetwork.SELECTED,
                            !Boolean.TRUE.equals(view.getModel().getRow(node.getModel()).get(CyNetwork.SELECTED, Boolean.class)));
                repaint();
            }
        });
    }

    private JPopupMenu popup(View<CyNode> node, View<CyEdge> edge) {
        JPopupMenu menu = new JPopupMenu();
        if (node != null)
            for (NodeViewTaskFactory f : desktop.registrar.getServices(NodeViewTaskFactory.class))
                if (f.isReady(node, view))
                    item(menu, f, () -> desktop.getTaskManager().execute(f.createTaskIterator(node, view)));
        if (edge != null)
            for (EdgeViewTaskFactory f : desktop.registrar.getServices(EdgeViewTaskFactory.class))
                if (f.isReady(edge, view))
                    item(menu, f, () -> desktop.getTaskManager().execute(f.createTaskIterator(edge, view)));
        return menu;
    }

    private void item(JPopupMenu menu, Object factory, Runnable run) {
        java.util.Properties p = desktop.registrar.getProperties(factory);
        String title = p != null && p.getProperty("title") != null ? p.getProperty("title") : factory.getClass().getSimpleName();
        JMenuItem item = new JMenuItem(title);
        item.addActionListener(a -> run.run());
        menu.add(item);
    }

    private Rectangle2D.Double box(View<CyNode> v) {
        double w = v.getVisualProperty(BasicVisualLexicon.NODE_WIDTH), h = v.getVisualProperty(BasicVisualLexicon.NODE_HEIGHT);
        return new Rectangle2D.Double(v.getVisualProperty(GridLayout.X) - w / 2, v.getVisualProperty(GridLayout.Y) - h / 2, w, h);
    }

    private View<CyNode> nodeAt(int x, int y) {
        try {
            java.awt.geom.Point2D p = toScreen.inverseTransform(new java.awt.geom.Point2D.Double(x, y), null);
            for (View<CyNode> v : view.getNodeViews())
                if (box(v).contains(p))
                    return v;
        } catch (java.awt.geom.NoninvertibleTransformException e) {
            return null;
        }
        return null;
    }

    private View<CyEdge> edgeAt(int x, int y) {
        for (View<CyEdge> e : view.getEdgeViews()) {
            java.awt.geom.Line2D line = line(e);
            if (line != null && toScreen.createTransformedShape(line).intersects(x - 3, y - 3, 6, 6))
                return e;
        }
        return null;
    }

    private java.awt.geom.Line2D line(View<CyEdge> e) {
        View<CyNode> s = view.getNodeView(e.getModel().getSource()), t = view.getNodeView(e.getModel().getTarget());
        if (s == null || t == null)
            return null;
        return new java.awt.geom.Line2D.Double(box(s).getCenterX(), box(s).getCenterY(), box(t).getCenterX(), box(t).getCenterY());
    }

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(view.getVisualProperty(BasicVisualLexicon.NETWORK_BACKGROUND_PAINT));
        g.fillRect(0, 0, getWidth(), getHeight());
        Rectangle2D bounds = null;
        for (View<CyNode> v : view.getNodeViews())
            bounds = bounds == null ? box(v) : bounds.createUnion(box(v));
        if (bounds == null)
            return;
        double scale = Math.min(1.5, Math.min((getWidth() - 20) / Math.max(bounds.getWidth(), 1), (getHeight() - 20) / Math.max(bounds.getHeight(), 1)));
        toScreen = new AffineTransform();
        toScreen.translate(10, 10);
        toScreen.scale(scale, scale);
        toScreen.translate(-bounds.getX(), -bounds.getY());
        g.transform(toScreen);
        CyNetwork net = view.getModel();
        for (View<CyEdge> e : view.getEdgeViews()) {
            java.awt.geom.Line2D line = line(e);
            if (line == null)
                continue;
            boolean selected = Boolean.TRUE.equals(net.getRow(e.getModel()).get(CyNetwork.SELECTED, Boolean.class));
            g.setPaint(alpha(e.getVisualProperty(selected ? BasicVisualLexicon.EDGE_STROKE_SELECTED_PAINT : BasicVisualLexicon.EDGE_STROKE_UNSELECTED_PAINT),
                    e.getVisualProperty(BasicVisualLexicon.EDGE_TRANSPARENCY)));
            g.setStroke(new BasicStroke(e.getVisualProperty(BasicVisualLexicon.EDGE_WIDTH).floatValue()));
            g.draw(line);
        }
        for (View<CyNode> v : view.getNodeViews()) {
            Rectangle2D.Double b = box(v);
            java.awt.Shape shape = v.getVisualProperty(BasicVisualLexicon.NODE_SHAPE) == NodeShapeVisualProperty.RECTANGLE
                    ? b : new java.awt.geom.Ellipse2D.Double(b.x, b.y, b.width, b.height);
            boolean selected = Boolean.TRUE.equals(net.getRow(v.getModel()).get(CyNetwork.SELECTED, Boolean.class));
            g.setPaint(alpha(v.getVisualProperty(selected ? BasicVisualLexicon.NODE_SELECTED_PAINT : BasicVisualLexicon.NODE_FILL_COLOR),
                    v.getVisualProperty(BasicVisualLexicon.NODE_TRANSPARENCY)));
            g.fill(shape);
            g.setPaint(v.getVisualProperty(BasicVisualLexicon.NODE_BORDER_PAINT));
            g.setStroke(new BasicStroke(v.getVisualProperty(BasicVisualLexicon.NODE_BORDER_WIDTH).floatValue()));
            g.draw(shape);
            String label = v.getVisualProperty(BasicVisualLexicon.NODE_LABEL);
            if (label == null || label.isEmpty())
                continue;
            Font f = v.getVisualProperty(BasicVisualLexicon.NODE_LABEL_FONT_FACE);
            g.setFont(f.deriveFont((float) v.getVisualProperty(BasicVisualLexicon.NODE_LABEL_FONT_SIZE)));
            g.setPaint(alpha(v.getVisualProperty(BasicVisualLexicon.NODE_LABEL_COLOR), v.getVisualProperty(BasicVisualLexicon.NODE_LABEL_TRANSPARENCY)));
            int w = g.getFontMetrics().stringWidth(label);
            g.drawString(label, (float) (b.getCenterX() - w / 2.0), (float) (b.getCenterY() + g.getFontMetrics().getAscent() / 2.0));
        }
        g.dispose();
    }

    private static Paint alpha(Paint p, Integer transparency) {
        if (!(p instanceof Color) || transparency == null)
            return p;
        Color c = (Color) p;
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, transparency)));
    }
}
