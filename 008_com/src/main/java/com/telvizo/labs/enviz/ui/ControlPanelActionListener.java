package com.telvizo.labs.enviz.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes any button action to the control panel's handler.
 */
class ControlPanelActionListener implements ActionListener {
    final EnvizControlPanel owner;

    ControlPanelActionListener(EnvizControlPanel panel) {
        this.owner = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        EnvizControlPanel.handleControlAction(owner);
    }
}
