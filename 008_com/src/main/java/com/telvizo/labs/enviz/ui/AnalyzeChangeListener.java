/*
 * Reacts to every analysis service event. For a cancelled run it only clears the cancel flag; for
 * any other event it finishes the analysis with the current input's output file.
 */
package com.telvizo.labs.enviz.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class AnalyzeChangeListener implements PropertyChangeListener {
    final AnalyzeAction analyzeAction;
    
    AnalyzeChangeListener(AnalyzeAction action) {
        analyzeAction = action;
    }
    
    @Override
    public final void propertyChange(PropertyChangeEvent event) {
        if(AnalyzeAction.getInput(analyzeAction).isCancelled()) {
            AnalyzeAction.getInput(analyzeAction).setCancelled(false);
        }
        else {
            AnalyzeAction.finishAnalysis(analyzeAction, AnalyzeAction.getInput(analyzeAction).getOutputFile());
        }
    }
}
