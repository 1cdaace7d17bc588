package com.telvizo.labs.enviz.utils;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * A <code>Runnable</code> whose <code>run()</code> method displays a non-modal information dialog,
 * so other windows and dialogs remain accessible.
 */
final class NonModalMessageTask implements Runnable {
	final String message;
	final Component parentComponent;
	
	/**
	 * Creates a new task that will display the provided <code>message</code>.
	 * @param message the message to display
	 * @param parentComponent the parent component for the dialog
	 */
	NonModalMessageTask(final String message, final Component parentComponent) {
		this.message = message;
		this.parentComponent = parentComponent;
	}

	@Override public final void run() {
		final JOptionPane optionPane = new JOptionPane(this.message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION);
		final JDialog dialog = optionPane.createDialog(this.parentComponent, "ENViz Message");

		// createDialog() returns a modal dialog. Switching it to non-modal before setVisible(true)
		// lets run() return right away instead of blocking until the dialog closes.
		dialog.setModal(false);
		dialog.setVisible(true);
	}
}
