/*
 * Builds two views: a standard view of the first network and a pathway view of the second. It
 * arranges them as a pair with the pathway view first, then fits both views.
 */
package com.telvizo.labs.enviz.visualization;

import org.cytoscape.model.CyNetwork;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.work.TaskMonitor;

class SyncNetworkTask implements Runnable {
    final CyNetwork network;
    final TaskMonitor monitor;
    final CyNetwork secondNetwork;
    final NetworkVisualizer visualizer;

    SyncNetworkTask(NetworkVisualizer visualizer, CyNetwork network, TaskMonitor monitor, CyNetwork secondNetwork) {
        this.visualizer = visualizer;
        this.network = network;
        this.monitor = monitor;
        this.secondNetwork = secondNetwork;
    }

    @Override
    public final void run() {
        visualizer.selectPanelComponent("org.cytoscape.Network");

        // Both views are created before arrangePairFor runs, because that call needs the two of
        // them together.
        CyNetworkView eview = NetworkVisualizer.createViewFor(visualizer, network, monitor);
        CyNetworkView pview = NetworkVisualizer.createPathwayViewFor(visualizer, secondNetwork, monitor);

        NetworkVisualizer.arrangePairFor(visualizer, pview, eview);
        pview.fitContent();
        eview.fitContent();
    }
}
