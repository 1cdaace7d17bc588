package com.telvizo.labs.enviz.visualization;

import java.util.ArrayList;
import java.util.List;

import org.cytoscape.view.model.CyNetworkView;

/**
 * Applies the ENViz styles and layout to a view of an ENViz network that was made elsewhere (for
 * example by the desktop), on the event thread.
 */
class ShowViewTask implements Runnable {
    final NetworkVisualizer visualizer;
    final CyNetworkView view;

    ShowViewTask(NetworkVisualizer visualizer, CyNetworkView view) {
        this.visualizer = visualizer;
        this.view = view;
    }

    @Override
    public final void run() {
        final List views = new ArrayList(1);
        views.add(view);
        NetworkVisualizer.applyStylesFor(visualizer, views, FitOption.ON);
    }
}
