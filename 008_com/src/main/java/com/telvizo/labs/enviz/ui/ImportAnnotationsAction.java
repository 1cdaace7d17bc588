/*
 * Button action that lets the user pick an annotations file in a custom-mode chooser, filtered to
 * annotation suffixes and opening in the model's analysis input directory. The chosen absolute
 * path is then stored in DataInputPath.
 */
package com.telvizo.labs.enviz.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

import org.cytoscape.util.swing.FileChooserFilter;

import com.telvizo.labs.enviz.ui.model.DataInputPath;
import com.telvizo.labs.enviz.utils.FileChooserDialog;
import com.telvizo.labs.enviz.utils.FileDialogMode;

class ImportAnnotationsAction extends AbstractAction {

	private static final long serialVersionUID = -1407903192594374263L;

	final EnvizControlPanel controller;
	
	ImportAnnotationsAction(EnvizControlPanel controller) {
		this.controller = controller;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		FileChooserFilter filter = UiUtil.createFileFilter(FileType.ANNOTATIONS,
				"annotations data matrix");
		// The dialog is parented on the event source, so the action expects to be fired by a
		// Component such as the annotations button.
		File file = FileChooserDialog.showFileDialog((Component)e.getSource(),
				"Import Annotations Data File",
				FileDialogMode.CUSTOM, new FileChooserFilter[] { filter },
				EnvizControlPanel.getModel(controller).getAnalysisInputDir(),
				"New or Import", false);
		// A cancelled chooser leaves the current annotations path untouched.
		if (file == null) {
			return;
		}
		DataInputPath.INSTANCE.setPath(file.getAbsolutePath());
	}
}
