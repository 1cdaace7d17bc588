// Stand-in for the Cytoscape 3 layout API: the layouts the desktop has.
package org.cytoscape.view.layout;

public interface CyLayoutAlgorithmManager {
    CyLayoutAlgorithm getDefaultLayout();

    CyLayoutAlgorithm getLayout(String name);
}
