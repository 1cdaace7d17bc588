/*
 * Offers an edge task only on pathway enrichment networks, and only for edges whose source node is
 * a pathway. Each task it creates receives the network view and the chosen edge.
 */
package com.telvizo.labs.enviz.visualization.pathway;

import com.telvizo.labs.enviz.attributes.AttributeAccess;
import com.telvizo.labs.enviz.data.EnrichmentFilter;
import com.telvizo.labs.enviz.data.EnrichmentUpdater;
import com.telvizo.labs.enviz.data.NetworkType;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.task.AbstractEdgeViewTaskFactory;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.work.TaskIterator;

public class PathwayEdgeTaskFactory extends AbstractEdgeViewTaskFactory
{
    @Override
    public final TaskIterator createTaskIterator(final View view, final CyNetworkView networkView)
    {
        // The view's model is cast to CyEdge, matching this edge-view factory.
        return new TaskIterator(new EdgeEnrichmentTask(networkView, (CyEdge) view.getModel()));
    }

    
    public final boolean isReady(final View view, final CyNetworkView networkView)
    {
        final CyNetwork network = networkView.getModel();
        
        // Runs on every readiness check, before the network-type test, so it also runs for edges
        // that are then refused.
        EnrichmentUpdater.DEFAULT.update(networkView.getModel(), view.getModel());
        
        // Only pathway enrichment networks qualify
        if (AttributeAccess.getNetworkType(network) != NetworkType.ENRICHMENT_PATHWAY) 
        {
            return false;
        }
        
        return AttributeAccess.getObjectType(network, ((CyEdge) view.getModel()).getSource()) == EnrichmentFilter.PATHWAY;
    }
}
