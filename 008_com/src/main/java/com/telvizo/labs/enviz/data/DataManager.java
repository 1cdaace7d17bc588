/*
 * Declares how each drawn network's analysis data is stored and found, by network or by name, and
 * the one registry instance that callers go through.
 */
package com.telvizo.labs.enviz.data;

import org.cytoscape.model.CyNetwork;

/**
 * The analysis data behind each network ENViz has drawn.
 */
public interface DataManager {

    /**
     * Interface fields are implicitly static and final, so every caller shares this single
     * registry.
     */
    DataManager INSTANCE = new NetworkDataRegistry();

    Iterable<NetworkData> getAllData();

    void clear();

    NetworkData getData(CyNetwork network);

    NetworkData getDataByName(String vaName);

    NetworkData putData(CyNetwork network, NetworkData data);

    AnnotationCategory getEnrichmentType(String vaName);
}
