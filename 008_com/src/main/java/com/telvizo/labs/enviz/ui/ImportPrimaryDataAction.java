/*
 * Lets the user pick a primary data file, starting in the panel's recent analysis input directory.
 * The file's absolute path is stored in EnrichmentInputPath, which AnalyzeAction watches to update
 * its enabled state.
 */
package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.utils.FileChooserDialog;

import com.telvizo.labs.enviz.ui.model.EnrichmentInputPath;
import com.telvizo.labs.enviz.utils.FileDialogMode;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

import org.cytoscape.util.swing.FileChooserFilter;

class ImportPrimaryDataAction extends AbstractAction {
    private static final long serialVersionUID = -7451517069651537010L;
    final EnvizControlPanel owner;
    
    ImportPrimaryDataAction(EnvizControlPanel panel) {
        this.owner = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        // The filter admits only suffixes registered for primary data and appends them,
        // comma-separated in parentheses, to the description.
        FileChooserFilter filter = UiUtil.createFileFilter(FileType.PRIMARY_DATA, "Primary data matrix");
        File selectedFile = FileChooserDialog.showFileDialog((Component)actionEvent.getSource(), "Import Primary Data File",
                FileDialogMode.LOAD, new FileChooserFilter[]{filter},
                EnvizControlPanel.getRecentDirectories(owner).getAnalysisInputDir(), "Import", false);
        // A cancelled dialog returns null, which leaves the current primary path unchanged.
        if(selectedFile != null) {
            EnrichmentInputPath.INSTANCE.setPath(selectedFile.getAbsolutePath());
        }
    }
}
