package com.telvizo.labs.enviz.visualization.go;

import com.telvizo.labs.enviz.attributes.AttributeAccess;
import com.telvizo.labs.enviz.data.EnrichmentFilter;
import com.telvizo.labs.enviz.data.EnrichmentUpdater;
import com.telvizo.labs.enviz.data.NetworkType;

import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.task.AbstractNodeViewTaskFactory;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.work.TaskIterator;

/**
 *  Offers a task for bio entity nodes of GO enrichment networks.
 */
public class GoBioEntityNodeViewTaskFactory extends AbstractNodeViewTaskFactory {

    /**
     * @return true if the network is a GO enrichment network and the
     * selected node is a bio entity
     */
    @Override
    public final boolean isReady(View<CyNode> nodeView, final CyNetworkView netView) {
        final CyNetwork net = netView.getModel();
        CyNode node   = nodeView.getModel();
        // The hub is updated on every readiness check before the network type is tested, so this
        // also happens for nodes where the task is not offered.
        EnrichmentUpdater.DEFAULT.update(netView.getModel(), nodeView.getModel());
        if ( ! ( AttributeAccess.getNetworkType( net ) == NetworkType.ENRICHMENT_GO ) ) {
            return false;
        }

        // Only bio entity nodes in GO enrichment networks qualify. Other node types in the same
        // network return false.
        return AttributeAccess.getObjectType( net, node ) == EnrichmentFilter.BIO_ENTITY;
    }

    @Override
    public final TaskIterator createTaskIterator(View<CyNode> nodeView, CyNetworkView networkView) {
        // The task receives the network view and the model of the chosen node.
        return new TaskIterator(new PivotGoNetworkTask(networkView, nodeView.getModel()));
    }
}
