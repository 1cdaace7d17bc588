package com.telvizo.labs.enviz.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes the organism selected in the organism combobox on to the control panel.
 */
class OrganismSelectListener implements ActionListener {
    final EnvizControlPanel owner;
    
    OrganismSelectListener(EnvizControlPanel panel) {
        this.owner = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        String selectedOrganism = (String) EnvizControlPanel.getOrganismCombo(owner).getSelectedItem();
        EnvizControlPanel.selectOrganism(owner, selectedOrganism);
    }
}
