// Stand-in for the Cytoscape 3 Swing application API: the desktop's side panels.
package org.cytoscape.application.swing;

public enum CytoPanelName { WEST, EAST, SOUTH, SOUTH_WEST }
