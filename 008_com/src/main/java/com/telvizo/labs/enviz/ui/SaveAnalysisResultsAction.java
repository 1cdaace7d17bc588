/*
 * Lets the user choose where analysis results are written, using a save-mode chooser filtered to
 * the output file type and opening in the model's analysis output directory. A chosen path without
 * a valid suffix gets the first registered suffix added. The path is then checked as writable with
 * overwriting allowed, and only after that stored in LogOutputPath. A cancel or an unwritable path
 * leaves the stored path unchanged.
 */
package com.telvizo.labs.enviz.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;

import org.cytoscape.util.swing.FileChooserFilter;

import com.telvizo.labs.enviz.ui.model.LogOutputPath;
import com.telvizo.labs.enviz.utils.FileChooserDialog;
import com.telvizo.labs.enviz.utils.FileDialogMode;
import com.telvizo.labs.enviz.utils.MessageDialogs;

class SaveAnalysisResultsAction extends AbstractAction {

	private static final long serialVersionUID = 6167120265810738065L;

	final EnvizControlPanel controller;
	
	SaveAnalysisResultsAction(EnvizControlPanel controller) {
		this.controller = controller;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		FileChooserFilter filter = UiUtil.createFileFilter(FileType.OUTPUT_FILE, 
				"Analysis Results Archive"); 
		File file = FileChooserDialog.showFileDialog(
				(Component)e.getSource(), "Output File Name (Analysis Results)", 
				FileDialogMode.SAVE, new FileChooserFilter[] {filter}, 
				EnvizControlPanel.getModel(controller).getAnalysisOutputDir(), "Save", true);
		if (file == null) {
			return;
		}
		
		// A name typed without a registered suffix still ends up valid; only the first entry of
		// getSuffixes is used, joined on with a dot.
		if (!FileSuffixRegistry.DEFAULT.hasValidSuffix(
				 file.getAbsolutePath(), FileType.OUTPUT_FILE)) {
			List<String> legalSuffixes = FileSuffixRegistry.DEFAULT.getSuffixes(
					 FileType.OUTPUT_FILE);
			String suffix = legalSuffixes.get(0);
			file = new File(file.getAbsolutePath() + '.' + suffix);
		}

		// On failure an info dialog asks for another path, and LogOutputPath keeps its earlier
		// value.
		if (!UiUtil.isValidOutputPath(file.getAbsolutePath(),
				controller, OverwriteMode.OVERWRITE_OK)) {
			MessageDialogs.showInfo("ERROR: The Output File path you have chosen can't be written to. Please choose another path.");
			return;
		}

		LogOutputPath.INSTANCE.setPath(file.getAbsolutePath());
	}
}
