package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.enrichment.AnalysisInput.CorrelationType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes the correlation type selected in the correlation combobox on to the control panel.
 */
class CorrelationTypeListener implements ActionListener {
    final EnvizControlPanel owner;

    CorrelationTypeListener(EnvizControlPanel panel) {
        this.owner = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        // Assumes the combo holds only CorrelationType values, otherwise the cast fails.
        Object selectedItem = EnvizControlPanel.getCorrelationCombo(owner).getSelectedItem();
        EnvizControlPanel.selectCorrelationType(owner, (CorrelationType)selectedItem);
    }
}
