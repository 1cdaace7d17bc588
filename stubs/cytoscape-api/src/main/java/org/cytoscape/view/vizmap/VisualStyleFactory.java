// Stand-in for the Cytoscape 3 vizmap API: makes styles, new or copied.
package org.cytoscape.view.vizmap;

public interface VisualStyleFactory {
    VisualStyle createVisualStyle(String title);

    VisualStyle createVisualStyle(VisualStyle original);
}
