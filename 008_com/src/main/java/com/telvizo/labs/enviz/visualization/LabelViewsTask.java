package com.telvizo.labs.enviz.visualization;

import java.util.List;

import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.work.TaskMonitor;

/**
 * Runnable that passes the owner, items, view, fitOption and monitor captured at construction to
 * NetworkVisualizer.labelViewsFor; nothing happens before run is called.
 */
class LabelViewsTask implements Runnable {
    final List items;
    final CyNetworkView view;
    final FitOption fitOption;
    final TaskMonitor monitor;
    final NetworkVisualizer owner;

    LabelViewsTask(NetworkVisualizer owner, List items, CyNetworkView view, FitOption fitOption, TaskMonitor monitor) {
        this.owner = owner;
        this.items = items;
        this.view = view;
        this.fitOption = fitOption;
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        NetworkVisualizer.labelViewsFor(this.owner, this.items, this.view, this.fitOption, this.monitor);
    }
}
