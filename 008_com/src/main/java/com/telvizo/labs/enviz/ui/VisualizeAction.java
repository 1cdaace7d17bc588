/*
 * Drives the Visualize button. Its tooltip and enabled state follow whether the results path
 * setting reports an existing file, and a click delegates to the owner panel's runVisualization.
 */
package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.ui.model.PathSetting;
import com.telvizo.labs.enviz.ui.model.ReportOutputPath;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class VisualizeAction extends AbstractAction {
    private static final long serialVersionUID = 3584716026485606946L;
    public static final VisualizeAction INSTANCE = new VisualizeAction();
    
    private EnvizControlPanel owner;
    
    public VisualizeAction() {
        super("Visualize");
        // A single listener covers both the PathChanged and PathExists properties of
        // ReportOutputPath.
        VisualizeStateListener stateListener = new VisualizeStateListener(this);
        ReportOutputPath.INSTANCE.addPathListener("PathChanged", stateListener);
        ReportOutputPath.INSTANCE.addPathListener("PathExists", stateListener);
    }

    final void setOwner(EnvizControlPanel controlPanel) {
        this.owner = controlPanel;
    }
    
    /**
     * Returns the same flag it passes to setEnabled, so callers can tell whether visualizing is
     * now possible.
     */
    final boolean refreshState(PathSetting source) {
        boolean resultsPathExists = source.isExisting();
        if(resultsPathExists) {
            putValue("ShortDescription", "Visualize the analysis performed or the analysis results file loaded");
        }
        else {
            putValue("ShortDescription", "<HTML><strong>Enabled</strong> after performing an analysis or loading an analysis results file</HTML>");
        }
        setEnabled(resultsPathExists);
        return resultsPathExists;
    }
    
    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        // owner must have been set through setOwner before the button is clicked.
        owner.runVisualization();
    }
}
