package org.cytoscape.application.swing;

import javax.swing.Action;

// Stand-in for the Cytoscape 3 Swing application API: a menu action placed by its preferred menu.
public interface CyAction extends Action {
    String getName();

    String getPreferredMenu();
}
