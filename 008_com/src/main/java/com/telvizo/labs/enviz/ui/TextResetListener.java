/*
 * When a property change comes from a path setting that now holds a path, writes a single space
 * into the correlation matrix path. The event source must be a PathSetting.
 */
package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.ui.model.ControlInputPath;
import com.telvizo.labs.enviz.ui.model.PathSetting;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class TextResetListener implements PropertyChangeListener {
    final EnvizControlPanel owner;

    TextResetListener(EnvizControlPanel panel) {
        this.owner = panel;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent pathEvent) {
        PathSetting setting = (PathSetting) pathEvent.getSource();
        if(setting.hasPath()) {
            ControlInputPath.INSTANCE.setPath(" ");
        }
    }
}
