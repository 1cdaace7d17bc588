/*
 * Provides one layout, returned both as the default and by the name grid, that places node views
 * row by row with as many columns as the rounded-up square root of the count; ten nodes give four
 * columns, so the sixth lands at 120, 80 with default spacing.
 */
package cytoscape.standin;

import java.util.List;
import java.util.Map;

import org.cytoscape.model.CyNode;
import org.cytoscape.view.layout.CyLayoutAlgorithm;
import org.cytoscape.view.layout.CyLayoutAlgorithmManager;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.view.model.VisualProperty;
import org.cytoscape.work.AbstractTask;
import org.cytoscape.work.TaskIterator;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.work.TunableSetter;

// Stand-in for the Cytoscape 3 desktop's layouts: one grid layout, which is also the default, and the tunable setter of its context.
public final class GridLayout implements CyLayoutAlgorithm, CyLayoutAlgorithmManager, TunableSetter {
    /** Where a node view's centre is, in view coordinates. */
    public static final VisualProperty<Double> X = new VisualProperty<>("NODE_X_LOCATION", Double.class, 0.0, CyNode.class);
    public static final VisualProperty<Double> Y = new VisualProperty<>("NODE_Y_LOCATION", Double.class, 0.0, CyNode.class);

    /** The settings of one run. */
    public static final class Context {
        public double nodeHorizontalSpacing = 120.0;
        public double nodeVerticalSpacing = 80.0;
    }

    private final Context defaultContext = new Context();

    @Override
    public String getName() {
        return "grid";
    }

    @Override
    public TaskIterator createTaskIterator(CyNetworkView view, Object layoutContext, java.util.Set<View<CyNode>> nodes, String attr) {
        final Context ctx = layoutContext instanceof Context ? (Context) layoutContext : defaultContext;
        return new TaskIterator(new AbstractTask() {
            @Override
            public void run(TaskMonitor tm) {
                tm.setStatusMessage("Grid layout");
                List<View<CyNode>> views = new java.util.ArrayList<>(nodes.isEmpty() ? view.getNodeViews() : nodes);
                int columns = (int) Math.ceil(Math.sqrt(views.size()));
                for (int i = 0; i < views.size(); i++) {
                    views.get(i).setVisualProperty(X, (i % columns) * ctx.nodeHorizontalSpacing);
                    views.get(i).setVisualProperty(Y, (i / columns) * ctx.nodeVerticalSpacing);
                }
            }
        });
    }

    @Override
    public Object createLayoutContext() {
        return new Context();
    }

    @Override
    public Object getDefaultLayoutContext() {
        return defaultContext;
    }

    @Override
    public CyLayoutAlgorithm getDefaultLayout() {
        return this;
    }

    @Override
    public CyLayoutAlgorithm getLayout(String name) {
        return getName().equals(name) ? this : null;
    }

    @Override
    public void applyTunables(Object target, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            try {
                // Values are set here on public fields matched by name through reflection, not
                // through @Tunable annotations as Cytoscape's TunableSetter does.
                target.getClass().getField(e.getKey()).set(target, e.getValue());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException("no tunable '" + e.getKey() + "' in " + target.getClass().getSimpleName(), ex);
            }
        }
    }
}
