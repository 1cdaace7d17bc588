/*
 * Opens a load dialog for a correlation matrix file and, when the user picks one, publishes its
 * absolute path to the shared ControlInputPath.
 */
package com.telvizo.labs.enviz.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

import org.cytoscape.util.swing.FileChooserFilter;

import com.telvizo.labs.enviz.ui.model.ControlInputPath;
import com.telvizo.labs.enviz.utils.FileChooserDialog;
import com.telvizo.labs.enviz.utils.FileDialogMode;

class ImportCorrelationAction extends AbstractAction {
	/**
	 * The serial version UID needed for java2 serialization.
	 */
	private static final long serialVersionUID = -2992220223340858582L;

	final EnvizControlPanel owner;

	ImportCorrelationAction(final EnvizControlPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(final ActionEvent e) {
		final FileChooserFilter ff = UiUtil.createFileFilter(FileType.ANNOTATIONS, "optional correlation matrix data");
		// The dialog starts at the path currently held by the owner's correlation setting and
		// offers a single filter.
		final File dataFile = FileChooserDialog.showFileDialog((Component) e.getSource(), "Import Optional Correlation Matrix Data File",
				FileDialogMode.LOAD, new FileChooserFilter[] { ff }, EnvizControlPanel.getCorrelationSetting(owner).getPath(), "Import", false);
		// A null result, as when the dialog is cancelled, leaves the current path unchanged.
		if (dataFile != null)
			ControlInputPath.INSTANCE.setPath(dataFile.getAbsolutePath());

	}
}
