// Stand-in for the Cytoscape 3 model API: makes empty networks.
package org.cytoscape.model;

public interface CyNetworkFactory {
    CyNetwork createNetwork();
}
