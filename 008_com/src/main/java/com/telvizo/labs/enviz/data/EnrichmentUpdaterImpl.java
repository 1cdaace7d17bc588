/*
 * Repairs a network that lacks NetworkData, or whose type NetworkTypeFilter.DEFAULT rejects, by
 * borrowing from another registered network. That network must have data, be accepted, contain the
 * given node or edge, and pass EdgeNeighbors.isEnrichmentNetwork. The first such network supplies
 * its data when this network has none, and its network type when this one is rejected. A network
 * that already has data and is accepted is left untouched.
 */
package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.attributes.AttributeAccess;

import com.telvizo.labs.enviz.utils.EdgeNeighbors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;

import com.telvizo.labs.enviz.attributes.NetworkTypeFilter;

public class EnrichmentUpdaterImpl implements EnrichmentUpdater {

    @Override
    public final void updateAll(CyNetwork network) {
        // The loop stops after the first node whose object type is non-null, so update runs at
        // most once; a network with no such node is left unchanged.
        Iterator iterator = network.getNodeList().iterator();

        while(iterator.hasNext()) {
            CyNode node = (CyNode)iterator.next();
            if (AttributeAccess.getObjectType(network, node) != null) {
                this.update(network, node);
                break;
            }
        }

    }

    @Override
    public final void update(CyNetwork network, Object element) {
        NetworkData data = DataManager.INSTANCE.getData(network);
        boolean accepted = NetworkTypeFilter.DEFAULT.accepts(network);
        if (data == null || !accepted) {
            List related = this.findRelatedNetworks(network, element);
            if (!related.isEmpty()) {
                CyNetwork chosen = this.pickNetwork(network, related);
                if (data == null) {
                    // take over the data of the related enrichment network
                    NetworkData chosenData = DataManager.INSTANCE.getData(chosen);
                    if (chosenData != null) {
                        DataManager.INSTANCE.putData(network, chosenData);
                    }
                }

                if (!accepted) {
                    AttributeAccess.setNetworkType(network, AttributeAccess.getNetworkType(chosen));
                }

            }
        }
    }

    /**
     * The first candidate is returned whatever the count, so the choice follows the network
     * manager's set iteration order.
     */
    private CyNetwork pickNetwork(CyNetwork network, List candidates) {
        if (candidates.size() == 1) {
            return (CyNetwork)candidates.get(0);
        } else {
            return (CyNetwork)candidates.get(0);
        }
    }

    private List findRelatedNetworks(CyNetwork network, Object element) {
        ArrayList result = new ArrayList(2);
        Iterator iterator = org.cytoscape.utils.CyUtils.getAppAdapter().getCyNetworkManager().getNetworkSet().iterator();

        while(iterator.hasNext()) {
            CyNetwork candidate = (CyNetwork)iterator.next();
            // Compared by reference, so only the network passed in is excluded from the
            // candidates.
            if (candidate != network && this.isRelatedNetwork(candidate, element)) {
                result.add(candidate);
            }
        }

        return result;
    }

    /**
     * element must be null, a CyEdge or a CyNode: null yields false, and any other type fails the
     * CyNode cast with ClassCastException.
     */
    private boolean isRelatedNetwork(CyNetwork network, Object element) {
        NetworkData data = DataManager.INSTANCE.getData(network);
        boolean accepted = NetworkTypeFilter.DEFAULT.accepts(network);
        if (data != null && accepted) {
            if (element == null) {
                return false;
            } else {
                boolean contained = false;
                if (element instanceof CyEdge) {
                    contained = network.containsEdge((CyEdge)element);
                } else {
                    contained = network.containsNode((CyNode)element);
                }

                return contained && EdgeNeighbors.isEnrichmentNetwork(network);
            }
        } else {
            return false;
        }
    }
}
