/*
 * Loads the pathway reached through one selected edge as a new view beside the current network.
 * run finds the pathway node for the edge and asks the default PathwayViewLoader for a view. A
 * null view cancels the task, and a halted task destroys every collected view except the original.
 * Otherwise labels are turned on for the views and the pathway node is highlighted in the source
 * network.
 */
package com.telvizo.labs.enviz.visualization.pathway;

import com.telvizo.labs.enviz.attributes.AttributeAccess;
import com.telvizo.labs.enviz.data.EnrichmentFilter;
import com.telvizo.labs.enviz.utils.AbstractDataCopyTask;
import com.telvizo.labs.enviz.utils.EdgeNeighbors;
import com.telvizo.labs.enviz.visualization.FitOption;
import com.telvizo.labs.enviz.visualization.ViewManagerApi;

import java.util.ArrayList;
import java.util.List;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.vizmap.VisualStyle;
import org.cytoscape.work.TaskMonitor;

public class EdgeEnrichmentTask extends AbstractDataCopyTask {
    private final CyNetworkView networkView;
    private CyEdge edge;

    public EdgeEnrichmentTask(CyNetworkView networkView, CyEdge edge) {
        super("Load Pathway for Selected Edge");
        this.networkView = networkView;
        this.edge = edge;
    }

    @Override
    public final void run(TaskMonitor m) {
        m.setTitle(getTaskName());
        final CyNetwork net = networkView.getModel();
        final CyNode pathNode = EdgeNeighbors.getPathwayNode(net, edge);
        m.setStatusMessage("Loading pathway for " + AttributeAccess.getLabel(net, pathNode));

        // Index 0 always holds the source view; cleanup passes it as the excluded view, so only
        // networks loaded here are destroyed.
        final List<CyNetworkView> views = new ArrayList<CyNetworkView>(2);
        views.add(networkView);
        final CyNetworkView view = PathwayViewLoader.defaultLoader.loadPathwayView(net, edge, m);
        // A null view comes back when the load failed or was cancelled. cancel() marks the task so
        // the isHalted check below runs the cleanup path.
        if (view == null) {
            cancel();
        } else {
            views.add(view);
        }
        // The single load counts as 90% of the work; progress is not reported again after this.
        m.setProgress(0.9);
        if (isHalted()) {
            m.setStatusMessage("cleaning up partially loaded network...");
            PathwayViewLoader.defaultLoader.destroyViews(views, views.get(0));
            return;
        }

        m.setStatusMessage("Laying out pathway in grid...");
        final VisualStyle vs = org.cytoscape.utils.CyUtils.getAppAdapter().getVisualMappingManager().getVisualStyle(networkView);
        final String stylename = vs.getTitle();
        // Applies to every view in the list, the source view included.
        ViewManagerApi.defaultInstance.setLabelVisibility(views, FitOption.ON);
        ViewManagerApi.defaultInstance.highlightNode(networkView, pathNode, EnrichmentFilter.PATHWAY);
    }
}
