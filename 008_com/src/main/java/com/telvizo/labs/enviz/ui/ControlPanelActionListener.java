/*
 * Forwards every action event, whatever its source or command, to
 * EnvizControlPanel.clearReportPathFor for the panel given at construction.
 */
package com.telvizo.labs.enviz.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Clears the control panel's report path on any action.
 */
class ControlPanelActionListener implements ActionListener {
    final EnvizControlPanel owner;

    ControlPanelActionListener(EnvizControlPanel panel) {
        this.owner = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        EnvizControlPanel.clearReportPathFor(owner);
    }
}
