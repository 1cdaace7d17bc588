package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.ui.model.ReportOutputPath;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Starts the visualization once the results path setting has a path,
 * provided the setting is enabled.
 */
class VisualizeEnableListener implements PropertyChangeListener {
    final EnvizControlPanel owner;

    VisualizeEnableListener(EnvizControlPanel panel) {
        this.owner = panel;
    }

    /**
     * Opens the visualization only when a path is present and the setting is enabled, so a
     * disabled setting can be given a path without opening it.
     */
    @Override
    public final void propertyChange(PropertyChangeEvent pathEvent) {
        ReportOutputPath source = (ReportOutputPath) pathEvent.getSource();
        if(!source.hasPath()) {
            return;
        }
        
        if(source.isEnabled()) {
            owner.runVisualization();
        }
    }
}
