/*
 * Manages Cytoscape views for enrichment networks, keyed by the network's type. Each public entry
 * point either queues a task object on the Swing event thread or, for the two styling calls, runs
 * the work at once on that thread and waits for it. The task objects reach this class's private
 * methods through the static forwarding helpers at the end. The constructor fills a map from
 * network type to layout, which `layoutOf` reads whenever a view is created or re-laid out. The
 * volatile `creatingView` flag is raised while views are created or registered, and
 * `isCreatingView` reports it to callers on any thread.
 */
package com.telvizo.labs.enviz.visualization;

import com.telvizo.labs.enviz.attributes.AttributeAccess;
import com.telvizo.labs.enviz.attributes.AttributeWriter;
import com.telvizo.labs.enviz.data.DataManager;
import com.telvizo.labs.enviz.data.EnrichmentFilter;
import com.telvizo.labs.enviz.data.EnrichmentUpdater;
import com.telvizo.labs.enviz.data.NetworkData;
import com.telvizo.labs.enviz.data.NetworkType;
import com.telvizo.labs.enviz.utils.EdgeNeighbors;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.cytoscape.application.swing.CyNetworkViewDesktopMgr;
import org.cytoscape.application.swing.CytoPanel;
import org.cytoscape.application.swing.CytoPanelName;
import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.model.CyTableUtil;
import org.cytoscape.utils.CyUtils;
import org.cytoscape.utils.StyleFlag;
import org.cytoscape.utils.LayoutSpec;
import org.cytoscape.utils.LayoutFlag;
import org.cytoscape.view.layout.CyLayoutAlgorithm;
import org.cytoscape.view.layout.CyLayoutAlgorithmManager;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.CyNetworkViewManager;
import org.cytoscape.view.model.View;
import org.cytoscape.view.presentation.property.BasicVisualLexicon;
import org.cytoscape.view.vizmap.VisualMappingManager;
import org.cytoscape.view.vizmap.VisualStyle;
import org.cytoscape.work.TaskMonitor;

@SuppressWarnings("rawtypes")
public class NetworkVisualizer implements ViewManagerApi {

	/**
	 * True only between the start and end of a view creation in `appendView` or a manager
	 * registration in `applyViewStyles`. It is volatile so that `isCreatingView` sees the current
	 * value from any thread.
	 */
	private volatile boolean creatingView = false;

	/**
	 * Raw map from `NetworkType` to `LayoutSpec`, filled once in the constructor and only read
	 * after that.
	 */
	private Map layoutsByType;

	/** The identifier of the control panel, set when the panel registers. */
	private String panelIdentifier;

	/**
	 * Needs the application adapter to be available, because the layout algorithms are looked up
	 * by name here. The pathway and GO types get a layout with no extra name or settings. The
	 * three enrichment types share the `defaultLayout` form.
	 */
	NetworkVisualizer() {
		this.layoutsByType = new EnumMap(NetworkType.class);

		CyLayoutAlgorithmManager layoutManager = CyUtils.getAppAdapter().getCyLayoutAlgorithmManager();

		this.layoutsByType.put(NetworkType.PATHWAY, new LayoutSpec(layoutManager.getLayout("kamada-kawai"), null, null));

		this.layoutsByType.put(NetworkType.PIVOT_GO, new LayoutSpec(layoutManager.getLayout("hierarchical"), null, null));

		this.layoutsByType.put(NetworkType.EDGE_GO, new LayoutSpec(layoutManager.getLayout("grid"), null, null));

		this.layoutsByType.put(NetworkType.CUMULATIVE_GO, new LayoutSpec(layoutManager.getLayout("hierarchical"), null, null));

		this.layoutsByType.put(NetworkType.ENRICHMENT_PATHWAY, defaultLayout("kamada-kawai"));

		this.layoutsByType.put(NetworkType.ENRICHMENT_GO, defaultLayout("kamada-kawai"));

		this.layoutsByType.put(NetworkType.ENRICHMENT_GENERIC, defaultLayout("kamada-kawai"));
	}

	/**
	 * An untyped network gets LayoutSpec.EMPTY. A type with no entry in layoutsByType yields null.
	 */
	private LayoutSpec layoutOf(CyNetwork network) {
		NetworkType type = AttributeAccess.getNetworkType(network);
		return (type == null) ? LayoutSpec.EMPTY : (LayoutSpec) this.layoutsByType.get(type);
	}

	/**
	 * Builds a layout that carries the name `EnrichmentValue` and a settings map with
	 * `defaultSpringLength` set to 100.0. A new map is made on each call, so the three enrichment
	 * types do not share one map.
	 */
	private LayoutSpec defaultLayout(String layoutName) {
		CyLayoutAlgorithmManager layoutManager = CyUtils.getAppAdapter().getCyLayoutAlgorithmManager();
		CyLayoutAlgorithm layout = layoutManager.getLayout(layoutName);
		Map layoutSettings = new HashMap();
		layoutSettings.put("defaultSpringLength", 100.0D);
		return new LayoutSpec(layout, "EnrichmentValue", layoutSettings);
	}

	@Override
	public final void synchronizeNetworks(CyNetwork parent, CyNetwork child, TaskMonitor tm) {
		// Queued with `invokeLater`, so this returns before the task runs, and callers must not
		// expect the work to be done on return.
		SwingUtilities.invokeLater(new SyncNetworkTask(this, child, tm, parent));
	}

	@Override
	public final void showPivotNetwork(CyNetworkView parentView, CyNetwork child, CyNode node, TaskMonitor tm) {
		SwingUtilities.invokeLater(new RefreshViewTask(this, child, tm, parentView));
	}

	@Override
	public final void highlightNode(CyNetworkView view, CyNode node, EnrichmentFilter filter) {
		SwingUtilities.invokeLater(new ApplyFilterTask(this, view, node, filter));
	}

	/**
	 * Collects the hub node and the far end of each edge adjacent to it that passes the filter.
	 * The hub is added whatever the filter says. The set removes a neighbour reached by several
	 * edges. On a self-loop the source is the hub, so the target, the hub again, is added without
	 * effect.
	 */
	private Set collectEnriched(CyNetworkView view, CyNode hubNode, EnrichmentFilter filter) {
		CyNetwork network = view.getModel();
		Set nodes = new HashSet();
		nodes.add(hubNode);
		for (CyEdge edge : (List<CyEdge>) EdgeNeighbors.getAdjacentEdges(view.getModel(), hubNode)) {
			CyNode node = null;
			if (edge.getSource() == hubNode)
				node = edge.getTarget();
			else
				node = edge.getSource();
			if (passesFilter(network, node, filter)) {
				nodes.add(node);
			}
		}
		return nodes;
	}

	private boolean passesFilter(CyNetwork network, CyNode node, EnrichmentFilter filter) {
		// With a null filter every node passes. Otherwise a node passes when its object type is a
		// different object from the filter, so a non-null filter drops neighbours of that one
		// type.
		return (filter == null) || ((null != filter) && (filter != AttributeAccess.getObjectType(network, node)));
	}

	/**
	 * Zooms to a node set by swapping the selection for a moment. The current selection is cleared
	 * first so that `fitSelected` frames only the given nodes. Afterwards the set is deselected
	 * and the old selection is restored in that order, so a node that was in both ends up
	 * selected. The final update redraws the view without restyling or re-laying it out.
	 */
	private void fitNodeSet(final CyNetworkView view, Set nodes) {
		CyNetwork network = view.getModel();
		List currentSelection = CyTableUtil.getNodesInState(network, "selected", Boolean
				.valueOf(true));
		CyUtils.setSelected(network, currentSelection, false);
		CyUtils.setSelected(network, nodes, true);
		view.fitSelected();
		CyUtils.setSelected(network, nodes, false);
		CyUtils.setSelected(network, currentSelection, true);
		CyUtils.updateViewSafely(view, StyleFlag.NO, LayoutFlag.NO, null);
	}

	@Override
	public final void buildView(CyNetwork network, TaskMonitor tm) {
		SwingUtilities.invokeLater(new ApplyLayoutTask(this, network, tm));
	}

	@Override
	public final void showNetwork(CyNetwork network, TaskMonitor tm) {
		SwingUtilities.invokeLater(new CreatePathwayTask(this, network, tm));
	}

	@Override
	public final void refreshView(CyNetworkView view) {
		CyNetwork network = view.getModel();
		// Enrichment values are recomputed for every network, including untyped ones, before the
		// type check. Only typed networks are then shown.
		EnrichmentUpdater.DEFAULT.updateAll(network);
		if (AttributeAccess.getNetworkType(network) == null)
			return;
		showView(view);
	}

	private void showView(CyNetworkView view) {
		SwingUtilities.invokeLater(new ShowViewTask(this, view));
	}

	@Override
	public final void setLabelVisibility(List views, FitOption fitOption) {
		// On the event thread the styles are applied directly, because `invokeAndWait` cannot be
		// called from that thread. Other threads block until the task has finished.
		if (SwingUtilities.isEventDispatchThread())
			applyViewStyles(views, fitOption);
		else
			try {
				// Blocks until the styles are applied. A failure is rethrown; an interruption keeps
				// the thread's interrupt flag.
				SwingUtilities.invokeAndWait(new ApplyStylesTask(this, views, fitOption));
			} catch (InvocationTargetException ex) {
				System.err.println(ex.getMessage());
				ex.printStackTrace();
				throw new RuntimeException(ex.getCause());
			} catch (InterruptedException ex) {
				System.err.println(ex.getMessage());
				ex.printStackTrace();
				Thread.currentThread().interrupt();
			}
	}

	@Override
	public final void applyToView(List children, CyNetworkView parent, FitOption fitOption,
			TaskMonitor tm) {
		// Same thread rule as `setLabelVisibility`: run inline on the event thread, otherwise hand
		// off and wait. A failure is rethrown with its cause, and an interruption restores the
		// interrupt flag.
		if (SwingUtilities.isEventDispatchThread())
			labelViews(children, parent, fitOption, tm);
		else
			try {
				SwingUtilities
						.invokeAndWait(new LabelViewsTask(this, children, parent, fitOption, tm));
			} catch (InvocationTargetException ex) {
				System.err.println(ex.getMessage());
				ex.printStackTrace();
				throw new RuntimeException(ex.getCause());
			} catch (InterruptedException ex) {
				System.err.println(ex.getMessage());
				ex.printStackTrace();
				Thread.currentThread().interrupt();
			}
	}

	@Override
	public final boolean isCreatingView() {
		return this.creatingView;
	}

	/**
	 * The parent view goes first, then a new unfitted view for each child. Because this runs on
	 * the event thread, `setLabelVisibility` goes straight to `applyViewStyles` with fitting
	 * turned on.
	 */
	private void labelViews(List children, CyNetworkView parentView, FitOption fitOption,
			TaskMonitor tm) {
		List views = new ArrayList(children.size());

		views.add(parentView);

		for (CyNetwork child : (List<CyNetwork>) children) {
			views.add(addNetworkView(child, FitOption.OFF, tm));
		}

		setLabelVisibility(views, FitOption.ON);
	}

	/**
	 * Registers any unregistered views, tiles all of them, then styles each one. Enrichment views
	 * are held back and handled last, so that one of them becomes the current view.
	 */
	private void applyViewStyles(List views, FitOption fitOption) {
		CyNetworkViewManager nvm = CyUtils.getAppAdapter().getCyNetworkViewManager();

		Set registeredViews = nvm.getNetworkViewSet();

		for (CyNetworkView view : (List<CyNetworkView>) views) {
			// Views the manager already holds are skipped, so calling this again does not add a
			// view twice.
			if (registeredViews.contains(view))
				continue;
			System.err.println("Adding view to manager" + view.getModel().getSUID());

			this.creatingView = true;
			nvm.addNetworkView(view);
			this.creatingView = false;
		}

		// Tiling runs after registration so that every view passed in is placed, including the
		// ones just added.
		arrangeViews(views);

		CyNetworkView ppieView = null;

		for (CyNetworkView view : (List<CyNetworkView>) views) {
			NetworkType type = AttributeAccess.getNetworkType(view.getModel());

			// Switching on a null enum throws `NullPointerException`, so each view's network must
			// have a network type.
			switch (type) {
			case ENRICHMENT_GO:
			case ENRICHMENT_PATHWAY:
			case ENRICHMENT_GENERIC:
				// If several enrichment views are passed, only the last one is kept for the final
				// step.
				ppieView = view;
				break;

			default:
				VisualStyleProvider styleProvider = VisualStyleProvider.defaultProvider;
				VisualStyle vs = styleProvider.getVisualStyle(view.getModel());

				CyUtils.getAppAdapter().getVisualMappingManager().setVisualStyle(vs, view);

				view.fitContent();

				if (fitOption == FitOption.ON)
					fitViewToContent(view);
				// Pathway views keep their node positions. Every other type is re-laid out with
				// the layout stored for its type.
				if (type == NetworkType.PATHWAY) {
					CyUtils.updateViewSafely(view, StyleFlag.YES, LayoutFlag.NO, null);
				} else
					CyUtils.updateViewSafely(view, StyleFlag.YES, LayoutFlag.YES, layoutOf(view.getModel()));
			}
		}

		// The enrichment view is fitted, its style is checked against the provider's style by
		// identity and reset only when they differ, and then it is made the application's current
		// view.
		if (ppieView != null) {
			ppieView.fitContent();

			if (fitOption == FitOption.ON)
				fitViewToContent(ppieView);
			VisualStyleProvider styleProvider = VisualStyleProvider.defaultProvider;
			VisualStyle vs = styleProvider.getVisualStyle(ppieView.getModel());

			VisualMappingManager vmm = CyUtils.getAppAdapter().getVisualMappingManager();

			if (vs != vmm.getVisualStyle(ppieView)) {
				System.err.println("Fixing Bug! Changing visual style of '"
						+ CyUtils.getNetworkName(ppieView.getModel()) + "' from "
						+ vmm.getVisualStyle(ppieView).getTitle() + " to " + vs.getTitle());

				vmm.setVisualStyle(vs, ppieView);
			}

			CyUtils.getAppAdapter().getCyApplicationManager().setCurrentNetworkView(ppieView);
		}
	}

	/**
	 * Creates the view, stores a label width on each node, then redraws with its style and without
	 * a new layout.
	 */
	private CyNetworkView createPathwayView(CyNetwork network, TaskMonitor tm) {
		CyNetworkView view = appendView(network, CyUtils.getNetworkName(network), tm);

		sizeNodeLabels(view);

		configurePivot(view);

		fitViewToContent(view);
		CyUtils.updateViewSafely(view, StyleFlag.YES, LayoutFlag.NO, null);

		return view;
	}

	private void configurePivot(CyNetworkView child) {
	}

	/**
	 * Writes `LabelWidth` for every node. GO nodes get 60 and PATHWAY nodes get 100. Any other
	 * type gets its label's pixel width in its label font plus 8, so a label that measures 42 px
	 * stores 50.0.
	 */
	private void sizeNodeLabels(CyNetworkView view) {
		CyNetwork network = view.getModel();
		Toolkit toolkit = Toolkit.getDefaultToolkit();

		for (View nv : view.getNodeViews()) {
			CyNode node = (CyNode) nv.getModel();
			double pixelWidth = 0.0D;
			// A node with no object type makes this switch throw `NullPointerException`.
			switch (AttributeAccess.getObjectType(network, node)) {
			case GO:
				pixelWidth = 60.0D;
				break;
			case PATHWAY:
				String label = (String) nv.getVisualProperty(BasicVisualLexicon.NODE_LABEL);
				// A newline inside a pathway label is only logged, and the width stays fixed at
				// 100.
				if (label.contains(System.getProperty("line.separator"))) {
					System.err.println("FOUND NEWLINE!!!");
				}
				pixelWidth = 100.0D;
				break;
			default:
				FontMetrics metrics = toolkit.getFontMetrics((Font) nv
						.getVisualProperty(BasicVisualLexicon.NODE_LABEL_FONT_FACE));

				pixelWidth = 8
						+ metrics.stringWidth((String) nv
								.getVisualProperty(BasicVisualLexicon.NODE_LABEL));
			}

			AttributeWriter.setValue(network, node, "LabelWidth",
					new Double(pixelWidth));
		}
	}

	/**
	 * Unlike `addNetworkView`, this always fits the new view to its content.
	 */
	private CyNetworkView createView(CyNetwork network, TaskMonitor tm) {
		CyNetworkView view = appendView(network, CyUtils.getNetworkName(network), tm);

		fitViewToContent(view);

		return view;
	}

	private CyNetworkView addNetworkView(CyNetwork network, FitOption fitOption, TaskMonitor tm) {
		CyNetworkView view = appendView(network, CyUtils.getNetworkName(network), tm);

		if (FitOption.ON == fitOption) {
			fitViewToContent(view);
		}
		return view;
	}

	/**
	 * The style and layout come from the network itself. The layout may be `LayoutSpec.EMPTY` for
	 * an untyped network, or null for a type with no map entry. `creatingView` marks the span of
	 * the creation call.
	 */
	private CyNetworkView appendView(CyNetwork network, String title, TaskMonitor tm) {
		VisualStyleProvider styleProvider = VisualStyleProvider.defaultProvider;

		VisualStyle vs = styleProvider.getVisualStyle(network);

		System.err.println("vs being used to create net " + title + " = " + vs.hashCode());

		this.creatingView = true;
		CyNetworkView view = CyUtils.createNetworkView(network, title, layoutOf(network), tm, vs);

		this.creatingView = false;

		return view;
	}

	@Override
	public final void setPanelIdentifier(String identifier) {
		this.panelIdentifier = identifier;
	}

	@Override
	public final boolean selectPanelComponent(String name) {
		// Searches only the WEST cytopanel. When no component has that name, the selection is left
		// as it was and false is returned.
		CytoPanel panel = CyUtils.getAppAdapter().getCySwingApplication().getCytoPanel(CytoPanelName.WEST);
		int index = panel.indexOfComponent(name);
		if (index >= 0) {
			panel.setSelectedIndex(index);
			return true;
		}
		return false;
	}

	/**
	 * Tiles two views with the same grid rules as any other list, which for two views gives two
	 * full-height columns.
	 */
	private void arrangePair(CyNetworkView view1, CyNetworkView view2) {
		List views = new ArrayList(2);
		views.add(view1);
		views.add(view2);
		arrangeViews(views);
	}

	// Tiles the views over the desktop area, column by column from the last view backwards.
	public final void arrangeViews(List views) {
		if (views.isEmpty())
			return;
		// Off the event thread this only logs a warning and still goes on with the tiling.
		if (!SwingUtilities.isEventDispatchThread()) {
			System.err.println("ARRANGE FRAMES NOT IN EDT!");
		}
		CyNetworkViewDesktopMgr desktopMgr = CyUtils.getServiceRegistrar()
				.getService(CyNetworkViewDesktopMgr.class);

		Dimension vaSize = desktopMgr.getDesktopViewAreaSize();
		int viewCount = views.size();
		// The number of columns is the ceiling of the square root of the view count. Rows are
		// reduced while one row fewer would still fit every view. For 5 views: cols is 3, rows
		// starts at 3, and 5 <= 6 drops rows to 2.
		int cols = new Double(Math.ceil(Math.sqrt(viewCount))).intValue();
		int rows = cols;

		while (viewCount <= cols * (rows - 1))
			rows--;
		int[] layout = new int[cols];
		layoutRows(viewCount, cols, rows, layout);

		// Column width uses integer division, so any leftover pixels at the right edge stay
		// unused.
		int pixelsX = vaSize.width / cols;
		int idx = viewCount - 1;

		// Walks the columns right to left and fills each one bottom to top, taking views from the
		// end of the list. For 5 views with rows [1,2,2], views 4 and 3 fill the right column from
		// the bottom, views 2 and 1 fill the middle column, and view 0 fills the whole left
		// column.
		for (int i = cols - 1; i >= 0; i--) {
			int pixelsY = vaSize.height / layout[i];

			for (int j = 0; j < layout[i]; j++) {
				int x = i * pixelsX;
				int y = (layout[i] - j - 1) * pixelsY;
				desktopMgr.setBounds((CyNetworkView) views.get(idx--),
						new Rectangle(x, y, pixelsX, pixelsY));
			}
		}
	}

	/**
	 * Fills `rows` from the rightmost column inward. If the count divides evenly among the
	 * remaining columns, each column gets `count / col` rows; otherwise this column gets
	 * `maxRows`. The leftmost column takes whatever is left. For 5 views, 3 columns and a maximum
	 * of 2 rows, this gives [1,2,2]. For 4 views, 2 columns and 2 rows, it gives [2,2].
	 */
	private void layoutRows(int count, int col, int maxRows, int[] rows) {
		if (count > maxRows) {
			int columnRows = (count % col == 0) ? count / col : maxRows;

			rows[(col - 1)] = columnRows;
			layoutRows(count - columnRows, col - 1, columnRows, rows);
		} else {
			rows[0] = count;
		}
	}

	private void fitViewToContent(CyNetworkView view) {
	}

	@Override
	public final NetworkData createTableData(final CyNetwork network, final Object dataFile) {
		// The enrichment data is updated from the data file first, so the data returned from
		// `DataManager` reflects that file.
		EnrichmentUpdater.DEFAULT.update(network, dataFile);

		return DataManager.INSTANCE.getData(network);
	}

	/**
	 * These static helpers forward each call to the matching private method. They let the task
	 * objects in this package call those methods on a given visualizer.
	 */
	static final CyNetworkView createViewFor(NetworkVisualizer visualizer, CyNetwork network, TaskMonitor tm) {
		return visualizer.createView(network, tm);
	}

	static final CyNetworkView createPathwayViewFor(NetworkVisualizer visualizer, CyNetwork network,
			TaskMonitor tm) {
		return visualizer.createPathwayView(network, tm);
	}

	static final void arrangePairFor(NetworkVisualizer visualizer, CyNetworkView view1,
			CyNetworkView view2) {
		visualizer.arrangePair(view1, view2);
	}

	static final CyNetworkView addNetworkViewFor(NetworkVisualizer visualizer, CyNetwork network,
			FitOption fitOption, TaskMonitor tm) {
		return visualizer.addNetworkView(network, fitOption, tm);
	}

	static final Set collectEnrichedFor(NetworkVisualizer visualizer, CyNetworkView parentView,
			CyNode hubNode, EnrichmentFilter filter) {
		return visualizer.collectEnriched(parentView, hubNode, filter);
	}

	static final void fitNodeSetFor(NetworkVisualizer visualizer, CyNetworkView parentView,
			Set enrichedNodes) {
		visualizer.fitNodeSet(parentView, enrichedNodes);
	}

	static final LayoutSpec layoutOf(NetworkVisualizer visualizer, CyNetwork network) {
		return visualizer.layoutOf(network);
	}

	static final void fitViewFor(NetworkVisualizer visualizer, CyNetworkView nv) {
		visualizer.fitViewToContent(nv);
	}

	static final void applyStylesFor(NetworkVisualizer visualizer, List views, FitOption fitOption) {
		visualizer.applyViewStyles(views, fitOption);
	}

	static final void labelViewsFor(NetworkVisualizer visualizer, List enrichmentViews,
			CyNetworkView parentView, FitOption fitOption, TaskMonitor tm) {
		visualizer.labelViews(enrichmentViews, parentView, fitOption, tm);
	}
}
