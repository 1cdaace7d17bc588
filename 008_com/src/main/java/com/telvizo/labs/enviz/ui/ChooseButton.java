package com.telvizo.labs.enviz.ui;

import javax.swing.JButton;

/**
 * The small "..." button beside a path field that opens a file chooser.
 */
class ChooseButton extends JButton {

	private static final long serialVersionUID = 1L;

	ChooseButton() {
		super("...");
	}
}
