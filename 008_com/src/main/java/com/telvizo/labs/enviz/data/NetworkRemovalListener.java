/*
 * Removes a network's entry from the registry when the network is about to be destroyed, so the
 * registry holds no data for networks that are gone.
 */
package com.telvizo.labs.enviz.data;

import org.cytoscape.model.events.NetworkAboutToBeDestroyedEvent;
import org.cytoscape.model.events.NetworkAboutToBeDestroyedListener;

/**
 * Drops a network's data when the network is destroyed.
 */
class NetworkRemovalListener implements NetworkAboutToBeDestroyedListener {

    final NetworkDataRegistry registry;

    NetworkRemovalListener(NetworkDataRegistry registry) {
        this.registry = registry;
    }

    @Override
    public final void handleEvent(NetworkAboutToBeDestroyedEvent e) {
        registry.removeNetworkData(e.getNetwork());
    }
}
