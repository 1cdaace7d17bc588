package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.data.DataManager;
import com.telvizo.labs.enviz.data.NetworkSettings;
import com.telvizo.labs.enviz.data.NetworkView;
import com.telvizo.labs.enviz.data.Range;
import com.telvizo.labs.enviz.data.RangeSummary;
import com.telvizo.labs.enviz.utils.EdgeNeighbors;

import org.cytoscape.application.events.SetCurrentNetworkViewEvent;
import org.cytoscape.application.events.SetCurrentNetworkViewListener;

/**
 * When another network view becomes current, the panel shows the settings stored for the analysis
 * results that network was drawn from, and the coloring sliders for its ranges.
 */
class CurrentViewListener implements SetCurrentNetworkViewListener {

	final EnvizControlPanel owner;

	CurrentViewListener(EnvizControlPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void handleEvent(SetCurrentNetworkViewEvent e) {
		final String key = e.getNetworkView() == null ? null : EdgeNeighbors.getFocusedPropertiesKey(e.getNetworkView().getModel());
		final NetworkView props = key == null ? null : NetworkSettings.DEFAULT.getChild(key);
		// The coloring sliders follow the current network: shown for the ranges its settings hold.
		EnvizControlPanel.showSliders(owner, props);
		if (props == null)
			return;
		EnvizControlPanel.applySettings(owner, props, key);
		// As after its visualisation, the shown sliders span this network's data and their thumbs sit at its stored range.
		final RangeSummary data = DataManager.INSTANCE.getData(e.getNetworkView().getModel()).getData().getPathwayDetails();
		if (props.keySet().contains("CumEnrichColoringLow")) {
			owner.setCumulativeRange(data.getUpperRange());
			owner.applyCumEnrichRange(key, new Range(props.getDouble("CumEnrichColoringLow"), props.getDouble("CumEnrichColoringHigh")));
		}
		if (props.keySet().contains("EnrichColoringLow")) {
			owner.setEnrichRange(data.getLowerRange());
			owner.applyEnrichRange(key, new Range(props.getDouble("EnrichColoringLow"), props.getDouble("EnrichColoringHigh")));
		}
	}
}
