package org.cytoscape.application.swing;

import java.awt.Component;

import javax.swing.Icon;

// Stand-in for the Cytoscape 3 Swing application API: a tab an app puts in a side panel.
public interface CytoPanelComponent {
    Component getComponent();

    CytoPanelName getCytoPanelName();

    String getTitle();

    Icon getIcon();
}
