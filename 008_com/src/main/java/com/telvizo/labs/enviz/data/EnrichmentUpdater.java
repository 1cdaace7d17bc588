/*
 * Fills in a network's enrichment data and type; DEFAULT is one shared EnrichmentUpdaterImpl.
 */
package com.telvizo.labs.enviz.data;

import org.cytoscape.model.CyNetwork;

public interface EnrichmentUpdater {

    EnrichmentUpdater DEFAULT = new EnrichmentUpdaterImpl();

    void update(CyNetwork network, Object element);

    void updateAll(CyNetwork network);
}
