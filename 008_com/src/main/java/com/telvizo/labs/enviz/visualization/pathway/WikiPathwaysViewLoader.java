/*
 * Loads WikiPathways pathways into Cytoscape through the WikiPathways app's services and builds
 * styled views for them. loadPathwayView first checks that the app's client class is loadable and
 * its client factory service exists, then hands the edge's table data to createPathwayView. That
 * method gets a network from loadPathwayNetwork, which fetches the pathway, fetches its GPML
 * contents and reads them into a new network. It then registers the network, builds its view,
 * colours it by correlation when data exists, and applies the visual style. Every stage runs
 * synchronously with a fresh CancellationObserver, and a cancel at any stage yields null.
 */
package com.telvizo.labs.enviz.visualization.pathway;

import com.telvizo.labs.enviz.attributes.AttributeAccess;
import com.telvizo.labs.enviz.attributes.AttributeWriter;
import com.telvizo.labs.enviz.data.DataManager;
import com.telvizo.labs.enviz.data.ErrorMode;
import com.telvizo.labs.enviz.data.NetworkData;
import com.telvizo.labs.enviz.data.NetworkType;
import com.telvizo.labs.enviz.utils.EdgeNeighbors;
import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.utils.NetworkBuilder;
import com.telvizo.labs.enviz.visualization.ViewManagerApi;
import com.telvizo.labs.enviz.visualization.VisualStyleProvider;

import java.io.Reader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.cytoscape.app.CyAppAdapter;
import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.service.util.CyServiceRegistrar;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.presentation.property.BasicVisualLexicon;
import org.cytoscape.work.SynchronousTaskManager;
import org.cytoscape.work.TaskIterator;
import org.cytoscape.work.TaskMonitor;
import org.wikipathways.cytoscapeapp.GpmlConversionMethod;
import org.wikipathways.cytoscapeapp.GpmlReaderFactory;
import org.wikipathways.cytoscapeapp.ResultTask;
import org.wikipathways.cytoscapeapp.WPClient;
import org.wikipathways.cytoscapeapp.WPClientFactory;
import org.wikipathways.cytoscapeapp.WPPathway;

public class WikiPathwaysViewLoader implements PathwayViewLoader {
    /**
     * Raw set passed to applyVisualStyle for every pathway view: node fill colour, border line
     * type and transparency.
     */
    private static final Set visualProperties;
    /**
     * Looked up reflectively by isClientClassPresent, so a missing WikiPathways app is detected
     * before its types are used.
     */
    private static String clientClassName = "org.wikipathways.cytoscapeapp.WPClient";

    static {
        visualProperties = new HashSet();
        visualProperties.add(BasicVisualLexicon.NODE_FILL_COLOR);
        visualProperties.add(BasicVisualLexicon.NODE_BORDER_LINE_TYPE);
        visualProperties.add(BasicVisualLexicon.NODE_TRANSPARENCY);
    }


    /**
     * Set by ensureClientLoaded and used by loadPathwayNetwork to build the GPML-contents task, so
     * that method depends on a successful load check having run first.
     */
    private WPClient wpClient;
    /**
     * Created alongside wpClient on each successful ensureClientLoaded call; loadPathwayNetwork
     * uses it to fetch the pathway by id.
     */
    private WikiPathwaysClient pathwayClient;

    /**
     * Returns false when the client class cannot be loaded, when no factory service is registered,
     * or when creating the clients throws an Error or Exception. Each successful call replaces
     * both clients with new instances.
     */
    private boolean ensureClientLoaded() {
        if (!isClientClassPresent()) return false;
        try {
            final WPClientFactory factory = org.cytoscape.utils.CyUtils.getServiceRegistrar().getService(WPClientFactory.class);
            if (factory == null) return false;
            wpClient = factory.create();
            pathwayClient = new WikiPathwaysClient();
            return true;
        } catch (Error ex) {
            ex.printStackTrace();
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

    }

    @Override
    public final CyNetworkView loadPathwayView(CyNetwork net, CyEdge edge, TaskMonitor m) {
        if (!ensureClientLoaded()) {
            MessageDialogs.showError(PathwayLabels.getAppMissingMessage());
            return null;
        }
        // The table data may be null. The view is still built, but no data is stored for it and no
        // correlation colouring is done.
        final NetworkData gpmlData = ViewManagerApi.defaultInstance.createTableData(net, edge);
        if (gpmlData == null) {
            System.out.println("Network '" + org.cytoscape.utils.CyUtils.getNetworkName(net) + "' has no visualization data associated with it. No coloring will be done to the wikiPathway loaded.");
        }
        return createPathwayView(net, edge, gpmlData, m);
    }

    @Override
    public final void destroyViews(List<CyNetworkView> views, CyNetworkView exclude) {
        // Identity comparison: only the exact exclude instance survives, and a null exclude
        // destroys every listed view's network.
        for (final CyNetworkView v : views) {
            if (exclude == null || v != exclude) {
                org.cytoscape.utils.CyUtils.getAppAdapter().getCyNetworkManager().destroyNetwork(v.getModel());
            }
        }
    }

    /**
     * Lombok's SneakyThrows lets the wrapped checked Exception thrown below escape without a
     * throws clause.
     */
    @SneakyThrows
    private CyNetworkView createPathwayView(CyNetwork net, CyEdge edge, NetworkData data, TaskMonitor m) {
        final CyNetwork pNet = loadPathwayNetwork(net, edge, m);
        // A null network means a fetch or read stage was cancelled, or that it failed while no
        // task monitor was given.
        if (pNet == null) return null;

        final String bioName = AttributeAccess.getName(net, EdgeNeighbors.getBioEntityNode(net, edge));
        final CyAppAdapter adapter = org.cytoscape.utils.CyUtils.getAppAdapter();
        final CyServiceRegistrar reg = adapter.getCyServiceRegistrar();
        final SynchronousTaskManager synTask = reg.getService(SynchronousTaskManager.class);
        final GpmlReaderFactory readerFactory = reg.getService(GpmlReaderFactory.class);

        // The network is registered before any view work, which is why both the cancel path and
        // the exception path below destroy it.
        org.cytoscape.utils.CyUtils.addNetwork(pNet);

        final CyNetworkView pathwayView = adapter.getCyNetworkViewFactory().createNetworkView(pNet);

        try {
            final TaskIterator iter = readerFactory.createViewBuilder(pNet, pathwayView);
            final CancellationObserver observer = new CancellationObserver();
            // Runs the GPML view builder on the new view synchronously. A cancel destroys the
            // registered network and returns null.
            synTask.execute(iter, observer);
            if (observer.isCancelled()) {
                adapter.getCyNetworkManager().destroyNetwork(pNet);
                return null;
            }
            if (data != null) {
                // With data present, it is stored against the new network, and nodes are coloured
                // from its cutoffs and correlations, keyed by the bio entity's name and the source
                // edge's type.
                DataManager.INSTANCE.putData(pNet, data);

                final NetworkCorrelationColorer colorer = new NetworkCorrelationColorer(data.getCutoffs(), data.getCorrelations());
                colorer.colorNetworkByCorrelation(pNet, bioName,
                        AttributeAccess.getEdgeType(net, edge, ErrorMode.ERROR));
            }
            customizeView(pathwayView, data);
            VisualStyleProvider.defaultProvider.applyVisualStyle(pathwayView, getVisualProperties());
            return pathwayView;

        } catch (Exception ex) {
            final String pathwayName;
            // The name is read before the network is destroyed, for use in the wrapped exception
            // message.
            final String pNetName = org.cytoscape.utils.CyUtils.getNetworkName(pNet);
            adapter.getCyNetworkManager().destroyNetwork(pNet);
            System.err.println("Got exception building pathway view, error: " + ex.getMessage());
            // With no monitor, the failure is only printed and null is returned; otherwise it is
            // rethrown wrapped with the pathway id.
            if (m == null) {
                ex.printStackTrace();
                return null;
            }
            pathwayName = AttributeAccess.getName(net, EdgeNeighbors.getPathwayNode(net, edge));
            throw new Exception("Error trying to retrieve wikiPathways pathway view '" + pNetName + "' with id:" + PathwayLabels.getPathwayId(pathwayName) + ".", ex);
        }

    }

    @SneakyThrows
    private CyNetwork loadPathwayNetwork(CyNetwork net, CyEdge edge, TaskMonitor m) {
        // The pathway node's name serves both as the new network's initial name and, through
        // getPathwayId, as the id to fetch.
        final String pathwayName = AttributeAccess.getName(net, EdgeNeighbors.getPathwayNode(net, edge));
        CyNetwork pathwayNet = null;
        final String xRef = PathwayLabels.getPathwayId(pathwayName);
        final CyAppAdapter adapter = org.cytoscape.utils.CyUtils.getAppAdapter();
        final CyServiceRegistrar reg = adapter.getCyServiceRegistrar();
        final SynchronousTaskManager synTask = reg.getService(SynchronousTaskManager.class);
        try {
            // First of three synchronous stages: fetch the pathway record, fetch its GPML
            // contents, then read those into a new network. A cancel at any stage returns null.
            final ResultTask fetch = pathwayClient.fetchPathway(xRef);
            final CancellationObserver observer = new CancellationObserver();
            synTask.execute(new TaskIterator(fetch), observer);
            if (observer.isCancelled()) return null;
            // The fetch result is cast to WPPathway, and the contents task result below is cast to
            // Reader.
            final ResultTask pathwayLoader = wpClient.newGPMLContentsTask((WPPathway) fetch.get());
            final CancellationObserver observer2 = new CancellationObserver();
            synTask.execute(new TaskIterator(pathwayLoader), observer2);
            if (observer2.isCancelled()) return null;
            final Reader pReader = (Reader) pathwayLoader.get();
            final GpmlReaderFactory readerFactory = reg.getService(GpmlReaderFactory.class);
            // The network is named after the pathway before reading and renamed afterwards from
            // its name at that point.
            pathwayNet = adapter.getCyNetworkFactory().createNetwork();
            pathwayNet.getRow(pathwayNet).set(CyNetwork.NAME, pathwayName);
            System.err.println("pReader = " + pReader);
            System.err.println("pathwayNet = " + pathwayNet);
            final TaskIterator pathwayTask = readerFactory.createReader(pReader, pathwayNet, GpmlConversionMethod.PATHWAY, false);
            final CancellationObserver observer3 = new CancellationObserver();
            synTask.execute(pathwayTask, observer3);
            if (observer3.isCancelled()) return null;
            final String bioName = AttributeAccess.getName(net, EdgeNeighbors.getBioEntityNode(net, edge));
            // The final name is the bio entity name, a colon, then the network's current name,
            // made unique. For bio entity "A" and network name "P" this gives "A:P", or a variant
            // of it if that name is taken.
            org.cytoscape.utils.CyUtils.setNetworkName(pathwayNet, NetworkBuilder.uniqueNetworkName(bioName + ':' + org.cytoscape.utils.CyUtils.getNetworkName(pathwayNet)));
            // Both attributes receive the pathway node's name, not the derived id.
            AttributeWriter.setValue(pathwayNet, pathwayNet, "wikipathways.url", pathwayName);
            AttributeWriter.setValue(pathwayNet, pathwayNet, "WP_ID", pathwayName);
            // Typed PATHWAY so code reading the network type can tell these networks from
            // enrichment networks.
            AttributeAccess.setNetworkType(pathwayNet, NetworkType.PATHWAY);
            return pathwayNet;
        } catch (Exception ex) {
            System.err.println("Got exception loading pathway, error: " + ex.getMessage());
            // With no monitor, the failure is printed and null is returned; otherwise it is
            // rethrown wrapped with the pathway name and id.
            if (m == null) {
                ex.printStackTrace();
                return null;
            }
            throw new Exception("Error trying to retrieve wikiPathways pathway '" + pathwayName + "' with id:" + xRef + ".", ex);
        }
    }

    private Set getVisualProperties() {
        return visualProperties;
    }

    private void customizeView(CyNetworkView netView, NetworkData gpmlData) {
    }

    /**
     * Class.forName with initialize set to false only checks that the class can be found and
     * linked, without running its static initialiser. Any Error or Exception counts as the class
     * being absent.
     */
    private boolean isClientClassPresent() {
        try {
            Class.forName(clientClassName, false, getClass().getClassLoader());
        } catch (Error ex) {
            return false;
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

}
