/*
 * Re-styles an existing view and lays it out again. It gets the style for the view's network from
 * VisualStyleProvider.defaultProvider, binds that style to the view in the application's
 * VisualMappingManager and applies it. Then it runs the network's layout through
 * NetworkVisualizer, fits the view and issues a final update.
 */
package com.telvizo.labs.enviz.visualization;

import org.cytoscape.app.CyAppAdapter;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.vizmap.VisualMappingManager;
import org.cytoscape.view.vizmap.VisualStyle;
import org.cytoscape.utils.CyUtils;
import org.cytoscape.utils.StyleFlag;
import org.cytoscape.utils.LayoutFlag;

class RebuildViewTask implements Runnable {
    final CyNetworkView view;

    final NetworkVisualizer visualizer;

    RebuildViewTask(NetworkVisualizer visualizer, CyNetworkView view) {
        this.visualizer = visualizer;
        this.view = view;
    }


    public final void run() {

        VisualStyle style = VisualStyleProvider.defaultProvider.getVisualStyle(view.getModel());
        // style.getTitle() is read here, so the provider must return a style for this network and
        // not null.
        System.err.println("Rebuilding Net View with VS: " + style.getTitle());
        CyAppAdapter adapter = CyUtils.getAppAdapter();
        VisualMappingManager vmMgr = adapter.getVisualMappingManager();

        // Binds the style to the view in the manager. The next line then pushes the style's
        // mappings onto the view's current elements.
        vmMgr.setVisualStyle(style, view);

        style.apply(view);
        CyUtils.runLayoutOnView(view, NetworkVisualizer.layoutOf(visualizer, view.getModel()));
        NetworkVisualizer.fitViewFor(visualizer, view);
        view.fitContent();

        // Style and layout were already done above, and this last update is made with both flags
        // set to NO.
        CyUtils.updateViewSafely(view, StyleFlag.NO, LayoutFlag.NO, null);
    }

}
