package com.telvizo.labs.enviz.data;

import org.cytoscape.model.CyNetwork;

public interface ModelEventHub {

    /**
     * Shared instance, created when the interface is initialized.
     */
    ModelEventHub DEFAULT = new EnrichmentUpdaterImpl();

    void update(CyNetwork network, Object element);

    void updateAll(CyNetwork network);
}
