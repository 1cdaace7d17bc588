package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.data.NetworkSettings;
import com.telvizo.labs.enviz.data.NetworkView;
import com.telvizo.labs.enviz.utils.EdgeNeighbors;

import org.cytoscape.application.events.SetCurrentNetworkViewEvent;
import org.cytoscape.application.events.SetCurrentNetworkViewListener;

/**
 * When another network view becomes current, the panel shows the settings stored for the analysis
 * results that network was drawn from, and the coloring sliders for its ranges.
 */
class RegisterService implements SetCurrentNetworkViewListener {

	final EnvizControlPanel owner;

	RegisterService(EnvizControlPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void handleEvent(SetCurrentNetworkViewEvent e) {
		final String key = e.getNetworkView() == null ? null : EdgeNeighbors.getFocusedPropertiesKey(e.getNetworkView().getModel());
		final NetworkView props = key == null ? null : NetworkSettings.DEFAULT.getChild(key);
		// The coloring sliders follow the current network: shown for the ranges its settings hold.
		EnvizControlPanel.showSliders(owner, props);
		if (props != null)
			EnvizControlPanel.applySettings(owner, props, key);
	}
}
