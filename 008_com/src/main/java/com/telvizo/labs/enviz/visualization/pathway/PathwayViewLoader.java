/*
 * Contract for building a pathway view from an enrichment edge and for tearing down loaded views.
 * The shared defaultLoader is a WikiPathwaysViewLoader, used by the pathway tasks in this package.
 */
package com.telvizo.labs.enviz.visualization.pathway;

import java.util.List;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.work.TaskMonitor;

public interface PathwayViewLoader {
    PathwayViewLoader defaultLoader = new WikiPathwaysViewLoader();

    CyNetworkView loadPathwayView(CyNetwork net, CyEdge edge, TaskMonitor m);

    /**
     * Destroys the network of each listed view except exclude, compared by identity; a null
     * exclude destroys them all.
     */
    void destroyViews(List<CyNetworkView> views, CyNetworkView exclude);
}
