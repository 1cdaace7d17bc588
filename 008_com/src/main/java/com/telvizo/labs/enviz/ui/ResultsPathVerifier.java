/*
 * Guards the results path field. verify passes the typed text to UiUtil.isValidOutputPath in
 * overwrite-checking mode. shouldYieldFocus, which also runs when Enter fires actionPerformed,
 * beeps and shows a message on failure; on success it stores the trimmed, non-empty text as the
 * LogOutputPath path.
 */
package com.telvizo.labs.enviz.ui;

import com.telvizo.labs.enviz.ui.model.LogOutputPath;
import com.telvizo.labs.enviz.utils.MessageDialogs;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Checks a typed analysis results path (legal suffix, writable, overwrite agreed) before it
 * becomes the results path.
 */
class ResultsPathVerifier extends InputVerifier implements ActionListener {

	private final JTextField textField;

	ResultsPathVerifier(final JTextField field) {
		textField = field;
	}

	@Override
	public final boolean verify(final JComponent comp) {
		return UiUtil.isValidOutputPath(textField.getText(), textField, OverwriteMode.CHECK_TO_OVERWRITE);
	}

	@Override
	public final void actionPerformed(final ActionEvent event) {
		// The result is dropped, so Enter runs the same check and store as leaving the field does.
		shouldYieldFocus(textField);
	}

	@Override
	public final boolean shouldYieldFocus(final JComponent comp) {
		final boolean ok = verify(comp);
		final String fn = textField.getText().trim();
		if (!ok) {
			Toolkit.getDefaultToolkit().beep();
			MessageDialogs.showInfoIn(textField, "The Analysis Results file '" + fn + "' can't be written to, or doesn't end with a legal suffix.");
		} else if (!fn.isEmpty()) {
			LogOutputPath.INSTANCE.setPath(fn);
		}
		return ok;
	}
}
