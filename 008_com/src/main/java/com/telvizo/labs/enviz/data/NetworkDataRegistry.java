/*
 * Keeps one NetworkData per CyNetwork in a map and answers lookups by network or by source name.
 * Entries are added with putData and dropped with removeNetworkData or clear. The map is raw, so
 * getters cast on the way out.
 */
package com.telvizo.labs.enviz.data;

import com.telvizo.labs.lsiutils.MiscUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.events.NetworkAboutToBeDestroyedListener;

public class NetworkDataRegistry implements DataManager {
    
    private Map dataByNetwork = new HashMap();

    NetworkDataRegistry() {
        // Drop a network's data when Cytoscape is about to destroy the network.
        org.cytoscape.utils.CyUtils.getServiceRegistrar().registerService(new NetworkRemovalListener(this), NetworkAboutToBeDestroyedListener.class, new Properties ());
    }

    @Override
    public final Iterable<NetworkData> getAllData() {
        // Returns the map's live values view, so later puts and removals show through it.
        return dataByNetwork.values();
    }

    @Override
    public final void clear() {
        dataByNetwork.clear();
    }

    @Override
    public final NetworkData getData(CyNetwork network) {
        return (NetworkData) dataByNetwork.get(network);
    }
    
    @Override
    public final NetworkData getDataByName(String vaName) {
        // Linear scan; when several entries share a source name, the one returned depends on
        // HashMap iteration order.
        if (vaName == null) return null;
        for (NetworkData networkData : (Iterable <NetworkData>) dataByNetwork.values()) {
            if (vaName.equals(networkData.getSource().getSourceName())) return networkData;
        }
        return null;
    }

    @Override
    public final NetworkData putData(CyNetwork network, NetworkData data) {
        // Returns the data that was replaced, or null for a network not yet present.
        return (NetworkData) dataByNetwork.put(network, data);
    }
    
    public final NetworkData removeNetworkData (CyNetwork network) {
        return (NetworkData) dataByNetwork.remove(network);
    }
    
    @Override
    public final AnnotationCategory getEnrichmentType(String vaName) {
        // Resolves the name through DataManager.INSTANCE rather than reading this map directly.
        NetworkData networkData = DataManager.INSTANCE.getDataByName(vaName);
        if (networkData == null) MiscUtils.throwIllegalArgumentException ("vaName can't be null!");
        return networkData.getCategory();
    }
}
