/*
 * Mirrors a path setting in a text field: it listens for the setting's "PathChanged" events and
 * shows each new path on the Swing event thread.
 */
package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.ui.model.PathSetting;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;

/**
 * A text field that shows the path of its setting and follows its changes.
 */
class PathTextField extends JFormattedTextField implements PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	final PathSetting setting;

	PathTextField(PathSetting setting) {
		this.setting = setting;
		setting.addPathListener("PathChanged", this);
		if (setting.getPath() != null)
			setText(setting.getPath());
	}

	@Override
	public final void propertyChange(PropertyChangeEvent event) {
		// The path is read from the setting, not from the event, and is captured before the
		// hand-off to the event thread.
		final String path = setting.getPath();
		// A null path shows as one space.
		SwingUtilities.invokeLater(() -> setText(path == null ? " " : path));
	}
}
