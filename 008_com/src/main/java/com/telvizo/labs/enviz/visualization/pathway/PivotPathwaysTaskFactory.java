/*
 * Offers the pivot-pathways action on a node. It is enabled only in networks of type
 * ENRICHMENT_PATHWAY when the clicked node's object type is BIO_ENTITY. createTaskIterator wraps
 * one PivotPathwaysTask for that node and view.
 */
package com.telvizo.labs.enviz.visualization.pathway;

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

public class PivotPathwaysTaskFactory extends AbstractNodeViewTaskFactory {
    @Override
    public final TaskIterator createTaskIterator(final View from, final CyNetworkView netView) {
        return new TaskIterator(new PivotPathwaysTask(netView, (CyNode) from.getModel()));
    }

    public final boolean isReady(final View from, final CyNetworkView netView) {
        final CyNetwork net = netView.getModel();
        final CyNode focusNode = (CyNode) from.getModel();
        // The updater runs before the types are read, on every readiness query, even for nodes
        // that are then rejected.
        EnrichmentUpdater.DEFAULT.update(netView.getModel(), from.getModel());
        final NetworkType type = AttributeAccess.getNetworkType(net);
        // Any network type other than ENRICHMENT_PATHWAY disables the action without checking the
        // node.
        if (type != NetworkType.ENRICHMENT_PATHWAY) return false;
        return AttributeAccess.getObjectType(net, focusNode) == EnrichmentFilter.BIO_ENTITY;
    }
}
