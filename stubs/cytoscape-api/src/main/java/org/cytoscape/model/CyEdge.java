// Stand-in for the Cytoscape 3 model API: an edge between two nodes.
package org.cytoscape.model;

public interface CyEdge extends CyIdentifiable {
    CyNode getSource();

    CyNode getTarget();

    boolean isDirected();

    enum Type { UNDIRECTED, INCOMING, OUTGOING, DIRECTED, ANY }
}
