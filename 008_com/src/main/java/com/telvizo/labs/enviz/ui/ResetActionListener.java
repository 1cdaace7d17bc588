/*
 * Forwards every action event to EnvizControlPanel.resetSettings for the panel given at
 * construction, ignoring the event itself.
 */
package com.telvizo.labs.enviz.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ResetActionListener implements ActionListener {
    final EnvizControlPanel owner;

    ResetActionListener(EnvizControlPanel panel) {
        this.owner = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        EnvizControlPanel.resetSettings(owner);
    }
}
