/*
 * Runs a filter click in two steps through static NetworkVisualizer helpers. It first gathers the
 * nodes of the view that are enriched for the clicked filter around the given node, then fits the
 * view to that node set.
 */
package com.telvizo.labs.enviz.visualization;

import com.telvizo.labs.enviz.data.EnrichmentFilter;

import java.util.Set;

import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;

class ApplyFilterTask implements Runnable {

    final CyNetworkView view;
    final CyNode node;
    final EnrichmentFilter enrichment;
    final NetworkVisualizer visualizer;

    ApplyFilterTask(NetworkVisualizer visualizer, CyNetworkView networkView, CyNode cyNode, EnrichmentFilter clickedFilter) {
        this.visualizer = visualizer;
        this.view = networkView;
        this.node = cyNode;
        this.enrichment = clickedFilter;
    }

    @Override
    public final void run() {

        Set<CyNode> selected = NetworkVisualizer.collectEnrichedFor(visualizer, view, node, enrichment);
        // Fitting needs the set returned by the collect step, so these two calls must stay in this
        // order.
        NetworkVisualizer.fitNodeSetFor(visualizer, view, selected);
    }

}
