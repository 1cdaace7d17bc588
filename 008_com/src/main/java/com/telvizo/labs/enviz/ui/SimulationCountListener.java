/*
 * On each change, copies the permutation count from a spinner into the shared PermutationSettings,
 * which AnalyzeAction.buildInput later reads.
 */
package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.ui.model.PermutationSettings;

import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SimulationCountListener implements ChangeListener {
    final EnvizControlPanel owner;

    SimulationCountListener(EnvizControlPanel panel) {
        this.owner = panel;
    }

    @Override
    public final void stateChanged(ChangeEvent spinnerEvent) {
        // The source must be a SpinnerNumberModel. intValue drops any fractional part, so 12.7
        // becomes 12.
        SpinnerNumberModel spinnerModel = (SpinnerNumberModel) spinnerEvent.getSource();
        int simCount = spinnerModel.getNumber().intValue();
        PermutationSettings.INSTANCE.setNumPermutations(simCount);
    }
}
