/*
 * Opens one view of a pathway for each bio-entity edge of its pathway node, so the pathway can be
 * seen once per attached pivot. run gets the helper's limited edge list and loads a view for each
 * edge through the default PathwayViewLoader. Progress is reported after every edge, and a halted
 * task destroys all loaded views except the source one. When every load succeeds, labels are
 * turned on across all views and the pathway node is highlighted.
 */
package com.telvizo.labs.enviz.visualization.pathway;

import com.telvizo.labs.enviz.attributes.AttributeAccess;
import com.telvizo.labs.enviz.data.EnrichmentFilter;
import com.telvizo.labs.enviz.utils.AbstractDataCopyTask;
import com.telvizo.labs.enviz.utils.EdgeNeighbors;
import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.visualization.FitOption;
import com.telvizo.labs.enviz.visualization.ViewManagerApi;

import java.util.ArrayList;
import java.util.List;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.work.TaskMonitor;

public class PathwayMultiViewTask extends AbstractDataCopyTask {
    private final CyNetworkView networkView;
    private CyNode pathwayNode;

    public PathwayMultiViewTask(CyNetworkView networkView, CyNode pathwayNode) {
        super("Load Pathway with multiple views for edges");
        this.networkView = networkView;
        this.pathwayNode = pathwayNode;
    }

    @Override
    public final void run(TaskMonitor m) {
        m.setTitle(getTaskName());
        final CyNetwork net = networkView.getModel();
        m.setStatusMessage("Loading multiple views for pathway " + AttributeAccess.getLabel(net, pathwayNode));

        // Edges are chosen by the helper for the BIO_ENTITY filter. An empty list ends the task
        // with an error dialog and creates no views.
        final List<CyEdge> limitedEdges = EdgeNeighbors.getAdjacentEdgesLimited(net, pathwayNode, EnrichmentFilter.BIO_ENTITY);
        if (limitedEdges.isEmpty()) {
            MessageDialogs.showError("The Pathway node '" + AttributeAccess.getLabel(net, pathwayNode) + "' has no pivot nodes attached to it.");
            return;
        }
        final int pathwaysToLoad = limitedEdges.size();
        // Capacity is the source view plus one per edge. Index 0 holds the source view, which
        // cleanup excludes.
        final List<CyNetworkView> views = new ArrayList<CyNetworkView>(1 + pathwaysToLoad);
        views.add(networkView);
        for (int i = 0; i < pathwaysToLoad; i++) {
            final CyEdge edge = limitedEdges.get(i);
            m.setStatusMessage("Loading pathway " + AttributeAccess.getLabel(net, pathwayNode) + " for pivot " + AttributeAccess.getLabel(net, EdgeNeighbors.getBioEntityNode(net, edge)));
            final CyNetworkView view = PathwayViewLoader.defaultLoader.loadPathwayView(net, edge, m);
            // A failed load cancels the whole batch, not just this edge. The halt check below then
            // destroys the views already loaded for earlier edges.
            if (view == null) {
                cancel();
            } else {
                views.add(view);
            }
            // Fraction of edges done. With 4 edges, progress goes 0.25, 0.5, 0.75, 1.0; the cast
            // keeps integer division from giving 0 until the last edge.
            m.setProgress((double) (1 + i) / pathwaysToLoad);
            // Checked after every edge, so a user cancel between loads also discards the views
            // loaded so far.
            if (isHalted()) {
                m.setStatusMessage("cleaning up partially loaded networks...");
                PathwayViewLoader.defaultLoader.destroyViews(views, views.get(0));
                return;
            }
        }

        m.setStatusMessage("Laying out pathways in grid...");
        ViewManagerApi.defaultInstance.setLabelVisibility(views, FitOption.ON);

        ViewManagerApi.defaultInstance.highlightNode(networkView, pathwayNode, EnrichmentFilter.PATHWAY);
    }
}
