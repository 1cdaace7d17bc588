/*
 * Adds a view of the network through NetworkVisualizer with FitOption.ON and makes the given
 * target view the application's current view. It then arranges the target and the new view as a
 * pair and fits the new view.
 */
package com.telvizo.labs.enviz.visualization;

import org.cytoscape.app.CyAppAdapter;
import org.cytoscape.application.CyApplicationManager;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.utils.CyUtils;

class RefreshViewTask implements Runnable {
    final CyNetwork network;
    final TaskMonitor monitor;
    final CyNetworkView targetView;
    final NetworkVisualizer visualizer;

    RefreshViewTask(NetworkVisualizer visualizer, CyNetwork network, TaskMonitor monitor, CyNetworkView targetView    ) {
        this.visualizer = visualizer;
        this.network = network;
        this.monitor = monitor;
        this.targetView = targetView;
    }

    @Override
    public final void run() {

        CyNetworkView pathwayView = NetworkVisualizer.addNetworkViewFor(visualizer, network, FitOption.ON, monitor);
        CyAppAdapter appAdapter = CyUtils.getAppAdapter();
        CyApplicationManager appMgr = appAdapter.getCyApplicationManager();
        // The current view becomes the target view, not the view just added.
        appMgr.setCurrentNetworkView(targetView);
        // The target view is passed first and the new view second. SyncNetworkTask passes its
        // pathway view in the first position instead.
        NetworkVisualizer.arrangePairFor(visualizer, targetView, pathwayView);
        pathwayView.fitContent();
    }
}
