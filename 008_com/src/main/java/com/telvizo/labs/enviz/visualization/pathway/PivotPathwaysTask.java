/*
 * Loads every pathway attached to a pivot node, one view per pathway, beside the current network.
 * run takes the helper's limited list of adjacent PATHWAY edges and loads each one through the
 * default PathwayViewLoader. Anything a load throws is caught and shown as the missing-app
 * message. After each edge, progress is updated, and a halted task destroys the views loaded so
 * far except the source. On success, labels are turned on for all views and the pivot node is
 * highlighted as a BIO_ENTITY.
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

public class PivotPathwaysTask extends AbstractDataCopyTask {
    private final CyNetworkView networkView;
    private CyNode pivotNode;

    public PivotPathwaysTask(CyNetworkView networkView, CyNode pivotNode) {
        super("Load multiple pathways connected to pivot");
        this.networkView = networkView;
        this.pivotNode = pivotNode;
    }

    @Override
    public final void run(TaskMonitor m) {
        m.setTitle(getTaskName());
        final CyNetwork net = networkView.getModel();
        m.setStatusMessage("Loading multiple pathways connected to pivot " + AttributeAccess.getLabel(net, pivotNode));

        // An empty list ends the task with an error dialog and loads nothing.
        final List<CyEdge> limitedEdges = EdgeNeighbors.getAdjacentEdgesLimited(net, pivotNode, EnrichmentFilter.PATHWAY);
        if (limitedEdges.isEmpty()) {
            MessageDialogs.showError("The Pivot node '" + AttributeAccess.getLabel(net, pivotNode) + "' has no pathway nodes attached to it.");
            return;
        }
        final int pathwaysToLoad = limitedEdges.size();
        System.err.println("pathwaysToLoad: " + pathwaysToLoad);
        final List<CyNetworkView> views = new ArrayList<CyNetworkView>(pathwaysToLoad);
        // Index 0 is the source view, which destroyViews is told to keep.
        views.add(networkView);
        for (int i = 0; i < pathwaysToLoad; i++) {
            final CyEdge edge = limitedEdges.get(i);
            final CyNode pathNode = EdgeNeighbors.getPathwayNode(net, edge);
            m.setStatusMessage("Loading pathway " + AttributeAccess.getLabel(net, pathNode));
            // Error is caught as well as Exception, so class-loading failures from the
            // WikiPathways classes also end in the missing-app dialog instead of escaping run. A
            // caught throw does not cancel, so the loop goes on to the next edge.
            try {
                final CyNetworkView view = PathwayViewLoader.defaultLoader.loadPathwayView(net, edge, m);
                // A null view cancels the batch; the halt check below then removes views loaded
                // for earlier edges.
                if (view == null) {
                    cancel();
                } else {
                    views.add(view);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                MessageDialogs.showError(PathwayLabels.getAppMissingMessage());
            } catch (Error ex) {
                ex.printStackTrace();
                MessageDialogs.showError(PathwayLabels.getAppMissingMessage());
            }
            // Progress after each edge. With 3 edges it reads 1/3, 2/3, then 1.0; the double cast
            // avoids integer division.
            m.setProgress((double) (1 + i) / pathwaysToLoad);
            // Checked after every edge, so a cancel between loads discards everything loaded so
            // far except the source view.
            if (isHalted()) {
                m.setStatusMessage("cleaning up partially loaded networks...");
                PathwayViewLoader.defaultLoader.destroyViews(views, views.get(0));
                return;
            }
        }

        m.setStatusMessage("Laying out pathways in grid...");
        ViewManagerApi.defaultInstance.setLabelVisibility(views, FitOption.ON);

        ViewManagerApi.defaultInstance.highlightNode(networkView, pivotNode, EnrichmentFilter.BIO_ENTITY);
    }
}
