package org.cytoscape.application.swing;

import java.awt.Dimension;
import java.awt.Rectangle;

import org.cytoscape.view.model.CyNetworkView;

// Stand-in for the Cytoscape 3 Swing application API: places view windows in the desktop's view area.
public interface CyNetworkViewDesktopMgr {
    Dimension getDesktopViewAreaSize();

    void setBounds(CyNetworkView view, Rectangle bounds);
}
