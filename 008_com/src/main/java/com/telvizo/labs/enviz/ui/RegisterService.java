package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.data.NetworkSettings;
import com.telvizo.labs.enviz.data.NetworkView;
import com.telvizo.labs.enviz.utils.EdgeNeighbors;

import org.cytoscape.application.events.SetCurrentNetworkViewEvent;
import org.cytoscape.application.events.SetCurrentNetworkViewListener;

/**
 * When another network view becomes current, the panel shows the settings stored for the analysis
 * results that network was drawn from.
 */
class RegisterService implements SetCurrentNetworkViewListener {

	final EnvizControlPanel owner;

	RegisterService(EnvizControlPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void handleEvent(SetCurrentNetworkViewEvent e) {
		if (e.getNetworkView() == null)
			return;
		final String key = EdgeNeighbors.getFocusedPropertiesKey(e.getNetworkView().getModel());
		if (key == null)
			return;
		final NetworkView props = NetworkSettings.DEFAULT.getChild(key);
		if (props != null)
			EnvizControlPanel.applySettings(owner, props, key);
	}
}
