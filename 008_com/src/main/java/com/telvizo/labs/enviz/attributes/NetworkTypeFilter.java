package com.telvizo.labs.enviz.attributes;

import org.cytoscape.model.CyNetwork;

/**
 * A NetworkTypeFilter accepts or rejects a network based on whether it is a
 * certain Network type.
 * 
 * @see SetNetworkTypeFilter
 * @see AttributeAccess
 * 
 */
public interface NetworkTypeFilter {

    /**
     * A reference to the network type filter that accepts all networks that
     * have a network type set.
     */
    NetworkTypeFilter DEFAULT = new SetNetworkTypeFilter();
    
    /**
     * Accepts or rejects a network based on whatever criteria the 
     * implementation prescribes.
     * 
     * @param network The network to test the approval for
     * @return Whether or not this network is accepted
     */
    boolean accepts(CyNetwork network);
}
