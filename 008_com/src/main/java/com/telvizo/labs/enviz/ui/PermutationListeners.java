package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.ui.model.PermutationSettings;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** The "Filter by Permutation Test" check box: turns permutation filtering on or off. */
class PermutationFilterAction extends AbstractAction {
	private static final long serialVersionUID = 1L;
	final EnvizControlPanel owner;

	PermutationFilterAction(EnvizControlPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		PermutationSettings.INSTANCE.setDoPermutationFiltering(((JCheckBox) e.getSource()).isSelected());
	}
}

/** Follows the filtering setting: ticks the check box and shows the permutation settings. */
class PermutationFilterListener implements PropertyChangeListener {
	final EnvizControlPanel owner;
	private final JCheckBox checkBox;

	PermutationFilterListener(EnvizControlPanel owner, JCheckBox checkBox) {
		this.owner = owner;
		this.checkBox = checkBox;
		checkBox.setSelected(PermutationSettings.INSTANCE.isDoPermutationFiltering());
	}

	@Override
	public final void propertyChange(PropertyChangeEvent e) {
		final boolean on = ((Boolean) e.getNewValue()).booleanValue();
		checkBox.setSelected(on);
		EnvizControlPanel.getPermutationPanel(owner).setVisible(on);
		owner.revalidate();
	}
}

/** The enrichment score above which pivot/annotation pairs get a permutation test. */
class EnrichScoreThresholdListener implements ChangeListener {
	final EnvizControlPanel owner;

	EnrichScoreThresholdListener(EnvizControlPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void stateChanged(ChangeEvent e) {
		PermutationSettings.INSTANCE.setEnrichScoreThreshold(((SpinnerNumberModel) e.getSource()).getNumber().intValue());
	}
}

/** The number of random pivots allowed above the score before a pair is filtered out. */
class StringencyListener implements ChangeListener {
	final EnvizControlPanel owner;

	StringencyListener(EnvizControlPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void stateChanged(ChangeEvent e) {
		PermutationSettings.INSTANCE.setRandScoresAboveThreshold(((SpinnerNumberModel) e.getSource()).getNumber().intValue());
	}
}

/** Shows a permutation setting's new value in its spinner, e.g. after a reset. */
class SpinnerSyncListener implements PropertyChangeListener {
	final EnvizControlPanel owner;
	private final JSpinner spinner;

	SpinnerSyncListener(EnvizControlPanel owner, JSpinner spinner) {
		this.owner = owner;
		this.spinner = spinner;
	}

	@Override
	public final void propertyChange(PropertyChangeEvent e) {
		if (!e.getNewValue().equals(spinner.getValue()))
			spinner.setValue(e.getNewValue());
	}
}
