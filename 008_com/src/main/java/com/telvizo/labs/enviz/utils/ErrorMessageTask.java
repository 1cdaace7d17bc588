package com.telvizo.labs.enviz.utils;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * A <code>Runnable</code> whose <code>run()</code> method displays a non-modal error popup message,
 * so the user can take some other action while it is shown.
 */
final class ErrorMessageTask implements Runnable {
	final String message;
	
	/**
	 * Creates a new task, that when run, will display an error 
	 * dialog that contains the provided <code>message</code>.
	 * @param errorMessage the message to display in the popup 
	 */
	ErrorMessageTask(final String errorMessage) {
		this.message = errorMessage;
	}

	@Override public final void run() {
		final JOptionPane optionPane = new JOptionPane(this.message, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION);
		final JDialog dialog = optionPane.createDialog(org.cytoscape.utils.CyUtils.getMainFrame(), "ENViz Error");

		// The dialog is made non-modal before it is shown, so setVisible(true) does not block and
		// run() returns while the error stays on screen.
		dialog.setModal(false);
		dialog.setVisible(true);
	}
}
