package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.utils.FileChooserDialog;

import com.telvizo.labs.enviz.ui.model.ReportOutputPath;
import com.telvizo.labs.enviz.utils.FileDialogMode;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

import org.cytoscape.util.swing.FileChooserFilter;

/**
 * Lets the user choose an analysis results file and sets it as the results path,
 * with the given flag applied to the results setting while the path is set.
 */
class ChooseResultsFileAction extends AbstractAction {
    private static final long serialVersionUID = 231952632208691092L;
    final EnvizControlPanel owner;
    private boolean enabledWhileSetting;
    
    /**
     * enabledWhileSetting is the enabled state the results setting has while the chosen path is
     * written.
     */
    ChooseResultsFileAction(EnvizControlPanel panel, boolean enabledWhileSetting) {
        this.owner = panel;
        this.enabledWhileSetting = enabledWhileSetting;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        FileChooserFilter filter = UiUtil.createFileFilter(FileType.ANALYSIS_RESULTS, "Analysis Results File");
        File selectedFile = FileChooserDialog.showFileDialog((Component) actionEvent.getSource(), "Analysis Results File",
                FileDialogMode.LOAD, new FileChooserFilter[]{filter},
                EnvizControlPanel.getRecentDirectories(owner).getAnalysisOutputDir(), "Choose", false);
        if(selectedFile == null) {
            return;
        }
        // The prior enabled state is restored right after the path is set, so the flag affects
        // only the listeners fired by this change.
        boolean enabled = ReportOutputPath.INSTANCE.isEnabled();
        ReportOutputPath.INSTANCE.setEnabled(enabledWhileSetting);
        ReportOutputPath.INSTANCE.setPath(selectedFile.getAbsolutePath());
        ReportOutputPath.INSTANCE.setEnabled(enabled);
    }
}
