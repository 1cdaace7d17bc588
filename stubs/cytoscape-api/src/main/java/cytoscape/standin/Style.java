package cytoscape.standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyIdentifiable;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.view.model.VisualProperty;
import org.cytoscape.view.presentation.property.BasicVisualLexicon;
import org.cytoscape.view.vizmap.VisualMappingFunction;
import org.cytoscape.view.vizmap.VisualPropertyDependency;
import org.cytoscape.view.vizmap.VisualStyle;

// Stand-in for the Cytoscape 3 desktop's visual style: default values and mappings written into a view's elements by apply.
public final class Style implements VisualStyle {
    private String title;
    private final Map<VisualProperty<?>, Object> defaults = new LinkedHashMap<>();
    private final Map<VisualProperty<?>, VisualMappingFunction<?, ?>> mappings = new LinkedHashMap<>();
    private final VisualPropertyDependency<Double> nodeSizeLocked = new VisualPropertyDependency<>("nodeSizeLocked", true);
    private final Set<VisualPropertyDependency<?>> dependencies = new LinkedHashSet<>();

    Style(String title) {
        this.title = title;
        dependencies.add(nodeSizeLocked);
        dependencies.add(new VisualPropertyDependency<>("arrowColorMatchesEdge", false));
    }

    Style(Style original) {
        this(original.title);
        defaults.putAll(original.defaults);
        mappings.putAll(original.mappings);
        nodeSizeLocked.setDependency(original.nodeSizeLocked.isDependencyEnabled());
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void addVisualMappingFunction(VisualMappingFunction<?, ?> mapping) {
        mappings.put(mapping.getVisualProperty(), mapping);
    }

    @Override
    public VisualMappingFunction<?, ?> getVisualMappingFunction(VisualProperty<?> vp) {
        return mappings.get(vp);
    }

    @Override
    public <V, S extends V> void setDefaultValue(VisualProperty<V> vp, S value) {
        defaults.put(vp, value);
    }

    @Override
    public <V> V getDefaultValue(VisualProperty<V> vp) {
        return vp.getRange().cast(defaults.containsKey(vp) ? defaults.get(vp) : vp.getDefault());
    }

    @Override
    public Set<VisualPropertyDependency<?>> getAllVisualPropertyDependencies() {
        return dependencies;
    }

    @Override
    public void apply(CyNetworkView view) {
        CyNetwork net = view.getModel();
        applyTo(view, net, net, CyNetwork.class);
        for (View<CyNode> v : view.getNodeViews())
            applyTo(v, net, v.getModel(), CyNode.class);
        for (View<CyEdge> v : view.getEdgeViews())
            applyTo(v, net, v.getModel(), CyEdge.class);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void applyTo(View view, CyNetwork net, CyIdentifiable model, Class<?> target) {
        for (Map.Entry<VisualProperty<?>, Object> e : defaults.entrySet())
            if (e.getKey().getTargetDataType() == target)
                view.setVisualProperty(e.getKey(), e.getValue());
        for (VisualMappingFunction<?, ?> m : mappings.values()) {
            if (m.getVisualProperty().getTargetDataType() != target)
                continue;
            Object value = m.getMappedValue(net.getRow(model));
            if (value != null)
                view.setVisualProperty(m.getVisualProperty(), value);
        }
        // Of the two dependencies, only nodeSizeLocked has an effect in this stub, and it copies
        // width into height. In Cytoscape that lock makes NODE_SIZE drive both width and height,
        // and arrowColorMatchesEdge colours arrows like their edge.
        if (target == CyNode.class && nodeSizeLocked.isDependencyEnabled())
            view.setVisualProperty(BasicVisualLexicon.NODE_HEIGHT, view.getVisualProperty(BasicVisualLexicon.NODE_WIDTH));
    }

    @Override
    public String toString() {
        return title;
    }
}
