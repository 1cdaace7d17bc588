/*
 * When a property change comes from a path setting that now holds a path, writes a single space
 * into the correlation matrix path.
 */
package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.ui.model.ControlInputPath;
import com.telvizo.labs.enviz.ui.model.PathSetting;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Clears the correlation matrix path once the observed path setting has a path.
 */
class AnnotationTextListener implements PropertyChangeListener {
    final EnvizControlPanel owner;
    
    AnnotationTextListener(EnvizControlPanel panel) {
        this.owner = panel;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent pathEvent) {
        // The event source must be a PathSetting, or this cast fails.
        PathSetting setting = (PathSetting) pathEvent.getSource();
        if(setting.hasPath()) {
            ControlInputPath.INSTANCE.setPath(" ");
        }
    }
}
