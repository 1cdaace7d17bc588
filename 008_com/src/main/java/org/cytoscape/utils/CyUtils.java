/*
 * Static helpers built around one shared CySwingAppAdapter, which setAppAdapter must supply before
 * the adapter-backed methods are used. They read and write names and selection through network
 * table rows, find or create nodes and edges, create and register networks, and build views with a
 * layout and a visual style. View refreshes run layout, then style, then updateView on the Swing
 * event thread: immediately if already on it, otherwise later through a queued ViewUpdateTask.
 * Only getAppAdapter, createNetwork, addNetwork and getServiceRegistrar go through checkAdapter;
 * the other adapter users read the field directly.
 */
package org.cytoscape.utils;

import com.telvizo.labs.lsiutils.MiscUtils;

import java.util.Set;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.cytoscape.app.swing.CySwingAppAdapter;
import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyIdentifiable;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.service.util.CyServiceRegistrar;
import org.cytoscape.view.layout.CyLayoutAlgorithm;
import org.cytoscape.view.layout.CyLayoutAlgorithmManager;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.CyNetworkViewFactory;
import org.cytoscape.view.model.CyNetworkViewManager;
import org.cytoscape.view.presentation.property.BasicVisualLexicon;
import org.cytoscape.view.vizmap.VisualStyle;
import org.cytoscape.work.SynchronousTaskManager;
import org.cytoscape.work.Task;
import org.cytoscape.work.TaskIterator;
import org.cytoscape.work.TaskMonitor;

public class CyUtils {

	/**
	 * Shared by every static method below; stays null until setAppAdapter is called.
	 */
	private static CySwingAppAdapter appAdapter;

	public static final void setAppAdapter(final CySwingAppAdapter appAdapter) {
		CyUtils.appAdapter = appAdapter;
	}
	
	private static void checkAdapter() {
		if (appAdapter == null) {
			MiscUtils.throwIllegalStateException("Cy3Utils AppAdapter was never intialized!");
		}
	}
	
	/**
	 * Scans the node list linearly and compares each row's NAME column, so with duplicate names
	 * the first node in list order wins; a null name returns null without scanning.
	 */
	public static final CyNode getNodeByName(final CyNetwork net, final String name) {
		if (name == null)
			return null;
		
		for (CyNode node : net.getNodeList()) {
			if (name.equals(net.getRow(node).get(CyNetwork.NAME, String.class)))
				return node;
		}
		return null;
	}
		
	public static final CyNode addNamedNode(final CyNetwork net, final String name) {
		final CyNode node = net.addNode();
		setName(net, node, name);
		return node;
	}
	
	/**
	 * Works for nodes and edges alike because getRow accepts any CyIdentifiable; each element's
	 * SELECTED column is set to the same value.
	 */
	public static final void setSelected(final CyNetwork net, Iterable<? extends CyIdentifiable> nodesOrLinks, boolean isSelected) {
		for (CyIdentifiable id : nodesOrLinks) {
			net.getRow(id).set(CyNetwork.SELECTED, isSelected);
		}
	}
	
	/**
	 * The network is registered first, then the view is created and added to the view manager,
	 * titled, and laid out over all node views. Only after that is a style chosen, optStyle or
	 * else the default, assigned to the view in the mapping manager and applied.
	 */
	public static final CyNetworkView createNetworkView(final CyNetwork net, 
			final String optName, final LayoutSpec spec, final TaskMonitor taskMonitor,
			VisualStyle optStyle) {
		ensureNetworkRegistered(net);
		final CyNetworkViewFactory cyNetworkViewFactoryServiceRef = appAdapter.getCyNetworkViewFactory();
		final CyNetworkView view = cyNetworkViewFactoryServiceRef.createNetworkView(net);
		
		final CyNetworkViewManager cyNetworkViewManagerRef = appAdapter.getCyNetworkViewManager();
		cyNetworkViewManagerRef.addNetworkView(view);
		setNetworkTitle(view, optName);
		runLayout(spec, taskMonitor, CyLayoutAlgorithm.ALL_NODE_VIEWS, view );
		final VisualStyle style;
		if (null == optStyle) {
			style = appAdapter.getVisualMappingManager().getDefaultVisualStyle();
		}
		else {
			style = optStyle;							
		}
		appAdapter.getVisualMappingManager().setVisualStyle(style,view);
		style.apply(view);
		return view;
	}
	
	
	/**
	 * Runs just the first task of the iterator, directly on the calling thread with the given
	 * monitor, unlike runLayoutOnView, which executes the whole iterator. A null algorithm falls
	 * back to the default layout, matching the default context that buildLayoutContext returns in
	 * that case. Any exception from the task is rethrown wrapped in a RuntimeException.
	 */
	public static final void runLayout(LayoutSpec spec, final TaskMonitor taskMonitor, final Set targets, final CyNetworkView view ) {
		CyLayoutAlgorithm alg = spec.getAlgorithm();
		if (alg == null)
			alg = getAppAdapter().getCyLayoutAlgorithmManager().getDefaultLayout();
		
		final Object layoutContext = spec.buildLayoutContext();
		
		final TaskIterator iterator = alg.createTaskIterator(view, layoutContext, targets,
				spec.getLayoutAttribute());
		
		final Task t = iterator.next();
		
		try {
			t.run(taskMonitor);
		}
		catch (Exception ex) {
			throw new RuntimeException("Could not finish layout",ex);
		}
	}
	
	public static final CySwingAppAdapter getAppAdapter() {
		checkAdapter();
		return appAdapter;
	}
	
	public static final CyNetwork createNetwork(final String optName) {
		checkAdapter();
		CyNetwork net = appAdapter.getCyNetworkFactory().createNetwork();
		net.getRow(net).set(CyNetwork.NAME, optName);
		return net;
	}
	
	public static final void addNetwork(final CyNetwork net) {
		checkAdapter();
		appAdapter.getCyNetworkManager().addNetwork(net);
	}
	
	public static final CyServiceRegistrar getServiceRegistrar() {
		checkAdapter();	
		return appAdapter.getCyServiceRegistrar();
	}
	
	/**
	 * Directed lookups consider only DIRECTED connecting edges, otherwise ANY. An edge matches
	 * when its selectBy column equals selectValue, which must be non-null. A created edge gets
	 * selectValue stored in that column, so repeating the call with the same arguments, for
	 * example selectBy "interaction" and value "binds", returns that edge instead of adding
	 * another.
	 */
	public static final CyEdge getOrCreateEdge(final CyNetwork net, final CyNode source, final CyNode target, 
			final String selectBy, final String selectValue, boolean createIfMissing, boolean directed) {
		CyEdge.Type type = CyEdge.Type.ANY;
		if (directed)
			type = CyEdge.Type.DIRECTED;
		
		for (CyEdge edge : net.getConnectingEdgeList(source, target, type)) {
			if (selectValue.equals(net.getRow(edge).get(selectBy, String.class)))
				return edge;
		}
		
		if (createIfMissing == false)
			return null;
		
		final CyEdge result = net.addEdge(source, target, directed);
		net.getRow(result).set(selectBy, selectValue);
		return result;
	}
	
	public static final String getName(final CyNetwork net, final CyIdentifiable identifiable) {
		return net.getRow(identifiable).get(CyNetwork.NAME, String.class);
	}
	
	public static final void setName(final CyNetwork net, final CyIdentifiable identifiable, final String name) {
		net.getRow(identifiable).set(CyNetwork.NAME, name);
	}
	
	public static final String getNetworkName(final CyNetwork net) {
		return net.getRow(net).get(CyNetwork.NAME, String.class);
	}
	
	public static final void setNetworkName(final CyNetwork net, final String name) {
		net.getRow(net).set(CyNetwork.NAME, name);
	}
	
	public static final void setNetworkTitle(final CyNetworkView view, final String name) {
		view.setVisualProperty(BasicVisualLexicon.NETWORK_TITLE, name);
	}
	
	/**
	 * Returns the first style whose title equals the argument, or null if none matches; title must
	 * be non-null.
	 */
	public static final VisualStyle getVisualStyleByTitle(final String title) {
		for (VisualStyle style : appAdapter.getVisualMappingManager().getAllVisualStyles()) {
			if (title.equals(style.getTitle()))
				return style;
		}
		return null;
	}

	
	/**
	 * When called off the event thread this returns before the update runs, because the work is
	 * queued with invokeLater.
	 */
	public static final void updateViewSafely(final CyNetworkView view, final StyleFlag styleFlag, final LayoutFlag layoutFlag, final LayoutSpec spec ) {
		if (SwingUtilities.isEventDispatchThread()) {
			applyViewUpdates(view, styleFlag, layoutFlag, spec);
		}
		else {
			SwingUtilities.invokeLater(new ViewUpdateTask(view, styleFlag, layoutFlag, spec));
		}
	}
	
	private static void applyViewUpdates(final CyNetworkView view,
			final StyleFlag styleFlag, final LayoutFlag layoutFlag,
			final LayoutSpec spec) {
		// Layout runs before the style is applied.
		if (layoutFlag == LayoutFlag.YES)
			runLayoutOnView(view, spec );
		
		// Applies whichever style the mapping manager currently assigns to the view, not one
		// passed in.
		if (styleFlag == StyleFlag.YES) {
			appAdapter.getVisualMappingManager().getVisualStyle(view).apply(view);
		}
		
		// Runs even when both flags are NO, so the view is always refreshed.
		view.updateView();
	}
	
	public static final JFrame getMainFrame() {
		return appAdapter.getCySwingApplication().getJFrame();
	}
	
	public static final CyNetwork getCurrentNetwork() {
		return appAdapter.getCyApplicationManager().getCurrentNetwork();
	}


	/**
	 * Returns true if the network was already known to the network manager; false means this call
	 * has just added it.
	 */
	public static final boolean ensureNetworkRegistered(final CyNetwork network) {
		final boolean registered = appAdapter.getCyNetworkManager().networkExists(network.getSUID());
		if (!registered)
			appAdapter.getCyNetworkManager().addNetwork(network);

		return registered;
	}
	

	/**
	 * The layout runs on the synchronous task manager, so it is done before the caller applies
	 * the style and updates the view.
	 */
	public static final void runLayoutOnView(CyNetworkView view, LayoutSpec spec) {
		final CyLayoutAlgorithmManager layoutMgr = appAdapter.getCyLayoutAlgorithmManager();

		CyLayoutAlgorithm algorithm = spec.getAlgorithm();
		if (algorithm == null)
			algorithm = layoutMgr.getDefaultLayout();

		final Object layoutContext = spec.buildLayoutContext();

		final TaskIterator iterator = algorithm.createTaskIterator(view, layoutContext,
				CyLayoutAlgorithm.ALL_NODE_VIEWS, spec.getLayoutAttribute());

		// Looked up from the service registrar on every call, and execute does not return until
		// the iterator's tasks finish.
		final SynchronousTaskManager<?> synTaskMan = (SynchronousTaskManager<?>) appAdapter.getCyServiceRegistrar()
				.getService(SynchronousTaskManager.class);

		synTaskMan.execute(iterator);
	}


	/**
	 * Package-private entry point that ViewUpdateTask uses once the queued update reaches the
	 * event thread.
	 */
	static final void applyViewUpdatesNow( final CyNetworkView view, final StyleFlag styleFlag, final LayoutFlag layoutFlag, final LayoutSpec spec ) {
		applyViewUpdates(view, styleFlag, layoutFlag, spec);
	}

}
