package com.telvizo.labs.enviz.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Applies the cutoff spinner's value as the enrichment threshold, unless the panel is not listening
 * to the spinner while it loads it.
 */
class ThresholdChangeListener implements ChangeListener {

	final EnvizControlPanel owner;

	ThresholdChangeListener(final EnvizControlPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void stateChanged(final ChangeEvent event) {
		if (!EnvizControlPanel.isListeningToCutoff(owner)) {
			return;
		}

		// From here on the threshold counts as set by the user, not as a default.
		EnvizControlPanel.markThresholdSetByUser(owner);

		final double val = EnvizControlPanel.getCutoffModel(owner).getNumber().doubleValue();
		EnvizControlPanel.setEnrichmentThreshold(owner, Double.valueOf(val));

		System.out.println("set the enrichment threshold to: " + val);
	}
}
