/*
 * Lets the user pick a pivot data file, starting in the panel's recent analysis input directory.
 * The file's absolute path is stored in SampleInputPath, which AnalyzeAction watches to update its
 * enabled state.
 */
package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.utils.FileChooserDialog;

import com.telvizo.labs.enviz.ui.model.SampleInputPath;
import com.telvizo.labs.enviz.utils.FileDialogMode;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

import org.cytoscape.util.swing.FileChooserFilter;

class ImportPivotDataAction extends AbstractAction {
    private static final long serialVersionUID = -4839089765848996007L;
    final EnvizControlPanel owner;

    ImportPivotDataAction(EnvizControlPanel controlPanel) {
        this.owner = controlPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        // The filter admits only suffixes registered for pivot data and appends them,
        // comma-separated in parentheses, to the description.
        FileChooserFilter filter = UiUtil.createFileFilter(FileType.PIVOT_DATA, "pivot data matrix");
        File selectedFile = FileChooserDialog.showFileDialog((Component) actionEvent.getSource(), "Import Pivot Data File",
                FileDialogMode.LOAD, new FileChooserFilter[]{filter},
                EnvizControlPanel.getRecentDirectories(owner).getAnalysisInputDir(), "Import", false);
        // A cancelled dialog returns null, which leaves the current pivot path unchanged.
        if(selectedFile != null) {
            SampleInputPath.INSTANCE.setPath(selectedFile.getAbsolutePath());
        }
    }
}
