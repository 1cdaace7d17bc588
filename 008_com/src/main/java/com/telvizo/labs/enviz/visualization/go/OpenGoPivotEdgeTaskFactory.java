package com.telvizo.labs.enviz.visualization.go;

import com.telvizo.labs.enviz.attributes.AttributeAccess;
import com.telvizo.labs.enviz.data.EnrichmentFilter;
import com.telvizo.labs.enviz.data.EnrichmentUpdater;
import com.telvizo.labs.enviz.data.NetworkType;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.task.AbstractEdgeViewTaskFactory;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.work.TaskIterator;

/**
 * Gets you an OpenGoPivotEdgeTask for an edge of an EnrichmentGO network.
 */
public class OpenGoPivotEdgeTaskFactory extends AbstractEdgeViewTaskFactory {

    /**
     * Caller needs us to handle a specified edge in a specified view -- that's all we need to know!
     */
    public final TaskIterator createTaskIterator(View<CyEdge> edgeView, CyNetworkView networkView) {
        // One task is created per call, carrying the edge's model and the network view.
        return new TaskIterator(new OpenGoPivotEdgeTask(networkView, edgeView.getModel()));
    }


    /**
     * Should be true only if the network is an EnrichmentGO network and the Edge goes from a non-GO vertex to a GO Term vertex.
     * @param edgeView
     * @param cyView
     */
    public final boolean isReady(View<CyEdge> edgeView, CyNetworkView cyView) {
        CyNetwork network = cyView.getModel();
        // This runs before the network type check, so it happens on every isReady call, even for
        // networks that are not GO networks.
        EnrichmentUpdater.DEFAULT.update(cyView.getModel(), edgeView.getModel());
        if (AttributeAccess.getNetworkType(network) != NetworkType.ENRICHMENT_GO) {
            return false;
        }
        CyNode source = edgeView.getModel().getSource(),
                   target = edgeView.getModel().getTarget();
        EnrichmentFilter sourceType = AttributeAccess.getObjectType(network, source),
                         targetType = AttributeAccess.getObjectType(network, target);
        // Direction matters: GO-to-GO edges and edges that run from a GO term to a non-GO node are
        // both rejected.
        return targetType == EnrichmentFilter.GO && sourceType != EnrichmentFilter.GO;
    }
}
