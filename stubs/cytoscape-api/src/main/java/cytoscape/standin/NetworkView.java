package cytoscape.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyIdentifiable;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.view.model.VisualProperty;

// Stand-in for the Cytoscape 3 desktop's network view: visual property values of the network and of a view per node and edge, drawn by ViewCanvas.
public final class NetworkView extends ElementView<CyNetwork> implements CyNetworkView {
    private final Map<CyIdentifiable, ElementView<CyNode>> nodeViews = new LinkedHashMap<>();
    private final Map<CyIdentifiable, ElementView<CyEdge>> edgeViews = new LinkedHashMap<>();
    private final List<Runnable> repainters = new ArrayList<>();

    NetworkView(CyNetwork network) {
        super(network);
    }

    /** Adds views for nodes and edges added to the network since, and drops those of removed ones. */
    private synchronized void sync() {
        CyNetwork net = getModel();
        nodeViews.keySet().removeIf(n -> !net.containsNode((CyNode) n));
        edgeViews.keySet().removeIf(e -> !net.containsEdge((CyEdge) e));
        for (CyNode n : net.getNodeList())
            nodeViews.computeIfAbsent(n, k -> new ElementView<>(n));
        for (CyEdge e : net.getEdgeList())
            edgeViews.computeIfAbsent(e, k -> new ElementView<>(e));
    }

    @Override
    public synchronized Collection<View<CyNode>> getNodeViews() {
        sync();
        return new ArrayList<>(nodeViews.values());
    }

    @Override
    public synchronized Collection<View<CyEdge>> getEdgeViews() {
        sync();
        return new ArrayList<>(edgeViews.values());
    }

    @Override
    public synchronized View<CyNode> getNodeView(CyNode node) {
        sync();
        return nodeViews.get(node);
    }

    @Override
    public synchronized View<CyEdge> getEdgeView(CyEdge edge) {
        sync();
        return edgeViews.get(edge);
    }

    /**
     * fitContent and fitSelected only rerun the repainters and leave zoom and centre as they were,
     * whereas Cytoscape fits the view to all content or to the selection.
     */
    @Override
    public void fitContent() {
        updateView();
    }

    @Override
    public void fitSelected() {
        updateView();
    }

    @Override
    public void updateView() {
        for (Runnable r : new ArrayList<>(repainters))
            r.run();
    }

    void addRepainter(Runnable r) {
        repainters.add(r);
    }
}

/** The visual property values of one node, edge or network; a locked value wins over a set one. */
class ElementView<S> implements View<S> {
    private final S model;
    private final Map<VisualProperty<?>, Object> values = new HashMap<>();
    private final Map<VisualProperty<?>, Object> locked = new HashMap<>();

    ElementView(S model) {
        this.model = model;
    }

    @Override
    public S getModel() {
        return model;
    }

    @Override
    public synchronized <T, V extends T> void setVisualProperty(VisualProperty<? extends T> vp, V value) {
        values.put(vp, value);
    }

    @Override
    public synchronized <T> T getVisualProperty(VisualProperty<T> vp) {
        Object v = locked.containsKey(vp) ? locked.get(vp) : values.containsKey(vp) ? values.get(vp) : vp.getDefault();
        return vp.getRange().cast(v);
    }

    @Override
    public synchronized <T, V extends T> void setLockedValue(VisualProperty<? extends T> vp, V value) {
        locked.put(vp, value);
    }

    @Override
    public synchronized boolean isValueLocked(VisualProperty<?> vp) {
        return locked.containsKey(vp);
    }

    @Override
    public synchronized void clearValueLock(VisualProperty<?> vp) {
        locked.remove(vp);
    }
}
