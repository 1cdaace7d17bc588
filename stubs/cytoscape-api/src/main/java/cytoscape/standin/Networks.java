package cytoscape.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNetworkFactory;
import org.cytoscape.model.CyNetworkManager;
import org.cytoscape.model.events.NetworkAboutToBeDestroyedEvent;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.CyNetworkViewFactory;
import org.cytoscape.view.model.CyNetworkViewManager;
import org.cytoscape.view.model.events.NetworkViewAddedEvent;

// Stand-in for the Cytoscape 3 desktop's network and view managers and factories.
public final class Networks implements CyNetworkManager, CyNetworkFactory, CyNetworkViewManager, CyNetworkViewFactory {
    private final Desktop desktop;
    private final Map<Long, CyNetwork> networks = new LinkedHashMap<>();
    private final List<CyNetworkView> views = new ArrayList<>();

    Networks(Desktop desktop) {
        this.desktop = desktop;
    }

    @Override
    public CyNetwork createNetwork() {
        return new Network(desktop);
    }

    @Override
    public synchronized void addNetwork(CyNetwork network) {
        networks.put(network.getSUID(), network);
    }

    /**
     * Of the manager events, only NetworkAboutToBeDestroyedEvent and NetworkViewAddedEvent are
     * fired in this stub; Cytoscape's managers also fire NetworkAddedEvent, NetworkDestroyedEvent
     * and events when a view is destroyed.
     */
    @Override
    public void destroyNetwork(CyNetwork network) {
        desktop.registrar.fireEvent(new NetworkAboutToBeDestroyedEvent(this, network));
        for (CyNetworkView v : getNetworkViews(network))
            destroyNetworkView(v);
        synchronized (this) {
            networks.remove(network.getSUID());
        }
    }

    @Override
    public synchronized Set<CyNetwork> getNetworkSet() {
        return new LinkedHashSet<>(networks.values());
    }

    @Override
    public synchronized CyNetwork getNetwork(long suid) {
        return networks.get(suid);
    }

    @Override
    public synchronized boolean networkExists(long suid) {
        return networks.containsKey(suid);
    }

    @Override
    public CyNetworkView createNetworkView(CyNetwork network) {
        return new NetworkView(network);
    }

    @Override
    public void addNetworkView(CyNetworkView view) {
        synchronized (this) {
            if (!networks.containsKey(view.getModel().getSUID()))
                throw new IllegalArgumentException("the network of the view is not registered: " + view.getModel());
            views.add(view);
        }
        desktop.viewAdded(view);
        desktop.registrar.fireEvent(new NetworkViewAddedEvent(this, view));
    }

    void destroyNetworkView(CyNetworkView view) {
        synchronized (this) {
            views.remove(view);
        }
        desktop.viewRemoved(view);
    }

    @Override
    public synchronized Collection<CyNetworkView> getNetworkViews(CyNetwork network) {
        List<CyNetworkView> found = new ArrayList<>();
        for (CyNetworkView v : views)
            if (v.getModel() == network)
                found.add(v);
        return found;
    }

    @Override
    public synchronized Set<CyNetworkView> getNetworkViewSet() {
        return new LinkedHashSet<>(views);
    }
}
