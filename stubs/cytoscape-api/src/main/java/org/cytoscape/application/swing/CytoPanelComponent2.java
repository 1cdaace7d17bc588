// Stand-in for the Cytoscape 3 Swing application API: a side-panel tab with an identifier.
package org.cytoscape.application.swing;

public interface CytoPanelComponent2 extends CytoPanelComponent {
    String getIdentifier();
}
