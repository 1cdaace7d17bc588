package org.cytoscape.application.swing;

// Stand-in for the Cytoscape 3 Swing application API: a tabbed side panel of the desktop.
public interface CytoPanel {
    int indexOfComponent(String identifier);

    void setSelectedIndex(int index);
}
