/*
 * Contract for building, showing, refreshing and highlighting network views and for their labels
 * and panel. It also creates table data for a network and reports whether a view is being created.
 */
package com.telvizo.labs.enviz.visualization;

import com.telvizo.labs.enviz.data.EnrichmentFilter;
import com.telvizo.labs.enviz.data.NetworkData;

import java.util.List;

import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.work.TaskMonitor;

public interface ViewManagerApi {
    /**
     * Interface fields are implicitly public static final, so this single NetworkVisualizer is
     * created when the interface is initialized and is shared by every caller.
     */
    static ViewManagerApi defaultInstance = new NetworkVisualizer();

    void synchronizeNetworks(CyNetwork parent, CyNetwork child, TaskMonitor taskMonitor);

    void showPivotNetwork(CyNetworkView networkView, CyNetwork network, CyNode cyNode, TaskMonitor taskMonitor);

    void buildView(CyNetwork network, TaskMonitor taskMonitor);

    void showNetwork(CyNetwork network, TaskMonitor taskMonitor);

    void refreshView(CyNetworkView networkView);

    void highlightNode(CyNetworkView networkView, CyNode cyNode, EnrichmentFilter filter);

    /**
     * children is a raw List, so the element type is not checked at compile time.
     */
    void applyToView(List children, CyNetworkView parent, FitOption fitOption, TaskMonitor taskMonitor);

    /**
     * dataFile is typed Object, so implementations decide which file kinds they accept.
     */
    NetworkData createTableData(CyNetwork network, Object dataFile);

    /**
     * fitOption takes the same two-state FitOption as the fitOption argument of applyToView.
     */
    void setLabelVisibility(List views, FitOption fitOption);

    boolean isCreatingView();

    void setPanelIdentifier(String identifier);

    /**
     * Returns a boolean result. The tasks here pass "org.cytoscape.Network" and ignore that
     * result.
     */
    boolean selectPanelComponent(String name);

}
