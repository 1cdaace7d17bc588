/*
 * Switches the panel to the component named "org.cytoscape.Network", has NetworkVisualizer build a
 * view for the network, reporting to the monitor, and then fits the whole content of the new view.
 */
package com.telvizo.labs.enviz.visualization;

import org.cytoscape.model.CyNetwork;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.work.TaskMonitor;

class ApplyLayoutTask implements Runnable {

    final CyNetwork network;
    final TaskMonitor monitor;
    final NetworkVisualizer visualizer;

    ApplyLayoutTask(NetworkVisualizer visualizer, CyNetwork network, TaskMonitor monitor) {
        this.visualizer = visualizer;
        this.network = network;
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        visualizer.selectPanelComponent("org.cytoscape.Network");
        CyNetworkView pview = NetworkVisualizer.createViewFor(visualizer, network, monitor);
        // fitContent is called on the returned view, so createViewFor must return a view here and
        // not null.
        pview.fitContent();
    }
}
