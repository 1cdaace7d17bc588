package com.telvizo.labs.enviz.attributes;

import org.cytoscape.model.CyNetwork;

/**
 * A network type filter that accepts only networks where the network type
 * attribute is set.
 * 
 */
public class SetNetworkTypeFilter implements NetworkTypeFilter {

    /**
     * Accepts the network when the network type is set.
     * 
     * @param network The network to test 
     * @return Whether or not the network type is set
     */
    @Override
    public final boolean accepts(final CyNetwork network) {
        // This rejects networks with no type attribute, and also networks whose stored value
        // NetworkType.getByValue maps to null.
        return (AttributeAccess.getNetworkType(network) != null);
    }
}
