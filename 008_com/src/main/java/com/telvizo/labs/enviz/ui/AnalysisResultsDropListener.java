/*
 * Takes a file dropped onto the interactive legend as the analysis results location. The path is
 * stored in LogOutputPath only after the overwrite prompt accepts it, and only then is the drop
 * reported complete.
 */
package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.ui.model.LogOutputPath;
import com.telvizo.labs.lsiutils.gui.MiscGUI;

import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;

class AnalysisResultsDropListener extends AbstractFileDropListener implements DropTargetListener {
    final InteractiveLegendPanel owner;

    public AnalysisResultsDropListener(InteractiveLegendPanel legend) {
        super(FileType.ANALYSIS_RESULTS, false);
        this.owner = legend;
    }

    @Override
    public final void drop(DropTargetDropEvent dropTargetDropEvent) {
        String filename = getDroppedPath(dropTargetDropEvent);
        if(filename == null) {
            dropTargetDropEvent.dropComplete(false);
            return;
        }
        // If the user declines the overwrite prompt, the drop is rejected and the current results
        // path stays as it was.
        if(!MiscGUI.checkIfOverwriteOK("Analysis File Archive Name", filename, owner)) {
            dropTargetDropEvent.dropComplete(false);
            return;
        }
        LogOutputPath.INSTANCE.setPath(filename);
        dropTargetDropEvent.dropComplete(true);
    }
}
