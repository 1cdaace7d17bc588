package com.telvizo.labs.enviz.utils;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * A <code>Runnable</code> whose <code>run()</code> method displays an information message popup dialog.
 */
final class InfoMessageTask implements Runnable {
	final Component parentComponent;
	final String message;

	/**
	 * Creates a new task that will display an information popup message dialog.
	 * 
	 * @param parent the parent component for the popup dialog
	 * @param message the message to be displayed in the popup dialog
	 */
	InfoMessageTask(final Component parent, final String message) {
		this.parentComponent = parent;
		this.message = message;
	}

	/**
	 * showMessageDialog is modal, so run() blocks until the user closes the popup.
	 */
	@Override public final void run() {
		JOptionPane.showMessageDialog(this.parentComponent, this.message, "ENViz Message", 
										JOptionPane.INFORMATION_MESSAGE);
	}
}
