package com.telvizo.labs.enviz.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Applies the threshold field's value only when the panel has marked a change as pending.
 */
class ThresholdChangeListener implements ChangeListener {

	final EnvizControlPanel owner;

	ThresholdChangeListener(final EnvizControlPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void stateChanged(final ChangeEvent event) {
		if (!EnvizControlPanel.isThresholdPending(owner)) {
			return;
		}

		// The pending flag is cleared before reading, so later change events apply nothing until
		// the flag is set again.
		EnvizControlPanel.clearThresholdPending(owner);

		final double val = EnvizControlPanel.getThresholdField(owner).getNumber().doubleValue();
		EnvizControlPanel.setEnrichmentThreshold(owner, Double.valueOf(val));

		System.out.println("set the enrichment threshold to: " + val);
	}
}
