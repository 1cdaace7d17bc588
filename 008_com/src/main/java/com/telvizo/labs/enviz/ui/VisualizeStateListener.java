package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.ui.model.PathSetting;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Updates the visualize button after the specified PathSetting has been updated
 * @see VisualizeAction
 */
class VisualizeStateListener implements PropertyChangeListener {
    /**
     * Action whose enabled state is refreshed.
     */
    final VisualizeAction owner;
    
    VisualizeStateListener(VisualizeAction action) {
        this.owner = action;
    }
    
    @Override
    public final void propertyChange(PropertyChangeEvent pathEvent) {
        // Only PathSetting sources are expected; any other source fails this cast.
        PathSetting source = (PathSetting) pathEvent.getSource();
        owner.refreshState(source);
    }
}
