package org.cytoscape.application.swing;

import javax.swing.JFrame;

// Stand-in for the Cytoscape 3 Swing application API: the desktop window and its side panels.
public interface CySwingApplication {
    JFrame getJFrame();

    CytoPanel getCytoPanel(CytoPanelName name);
}
