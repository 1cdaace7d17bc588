/*
 * Checks the annotations path typed into one text field: an empty field passes, otherwise the
 * trimmed name must carry a registered annotations suffix and name either an existing file or one
 * that FileUtils reports as writable. Losing focus or pressing Enter runs the check; a passing
 * non-empty path is published to the shared DataInputPath, and a failing one beeps and shows a
 * message beside the field.
 */
package com.telvizo.labs.enviz.ui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import com.telvizo.labs.enviz.ui.model.DataInputPath;
import com.telvizo.labs.enviz.utils.FileUtils;
import com.telvizo.labs.enviz.utils.MessageDialogs;

public class AnnotationsFileVerifier extends InputVerifier implements ActionListener {

	private final JTextField textField;

	public AnnotationsFileVerifier(final JTextField field) {
		super();
		textField = field;
	}

	@Override
	public final boolean verify(final JComponent comp) {
		// Reads the field given to the constructor; the comp argument is not used.
		final String path = textField.getText();
		if (UiUtil.isBlank(path)) {
			return true;
		}

		final String fn = path.trim();
		boolean hasValidSuffix = FileSuffixRegistry.DEFAULT.hasValidSuffix(fn, FileType.ANNOTATIONS);
		if (!hasValidSuffix) {
			return false;
		}

		final File f = new File(fn);
		if (f.exists()) {
			return true;
		}

		// A path with a valid suffix that does not exist yet still passes when it can be written,
		// so a new file name is accepted.
		return FileUtils.isWritable(f);
	}

	@Override
	public final void actionPerformed(final ActionEvent event) {
		final JTextField source = (JTextField) event.getSource();
		// Enter runs the same check as losing focus; the result is dropped, so focus does not move
		// here.
		shouldYieldFocus(source);
	}

	@Override
	public final boolean shouldYieldFocus(final JComponent comp) {
		final boolean ok = verify(comp);
		final String fn = textField.getText().trim();
		if (ok) {
			if (hasText(textField)) {
				DataInputPath.INSTANCE.setPath(fn);
			}
			// Else we allow empty text but lose focus
		} else {
			showError(fn);
		}
		// Returning false keeps focus in the field until the path is fixed or cleared.
		return ok;
	}

	private void showError(final String fn) {
		Toolkit.getDefaultToolkit().beep();

		final boolean hasValidSuffix = FileSuffixRegistry.DEFAULT.hasValidSuffix(fn, FileType.ANNOTATIONS);

		String message = null;
		if (hasValidSuffix) {
			final File filename = new File(fn);
			if (filename.exists()) {
				return;
			}

			// exists but not writable or doesn't exist but couldn't be created.
			message = "The Annotations file '" + fn + "' is invalid or can't be written to.\n"
					+ "Make sure you specify the full pathname for the file.";
		} else {
			final List suffixes = FileSuffixRegistry.DEFAULT.getSuffixes(FileType.ANNOTATIONS);
			// The suffix list is quoted with single quotes and joined with "or" to build the hint
			// in the message.
			String addendum = MessageDialogs.joinQuoted(suffixes, null, '\'', "or");
			message = "The Annotation file must end with a '.' suffix of " + addendum + '.';
		}
		MessageDialogs.showInfoIn(textField, message);
	}

	private boolean hasText(final JTextComponent component) {
		return !component.getText().trim().isEmpty();
	}
}
