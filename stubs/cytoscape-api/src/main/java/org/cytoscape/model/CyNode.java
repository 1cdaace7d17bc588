// Stand-in for the Cytoscape 3 model API: a node of a network.
package org.cytoscape.model;

public interface CyNode extends CyIdentifiable {
}
