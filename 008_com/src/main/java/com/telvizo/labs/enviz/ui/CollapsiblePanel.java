/*
 * Shows a title toggle button above a content panel and hides or shows the content when the button
 * is pressed. setExpanded keeps the button's selection, an arrow before its title and the
 * content's visibility in step.
 */
package com.telvizo.labs.enviz.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A titled group whose content shows or hides when its title button is pressed.
 */
class CollapsiblePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JToggleButton titleButton;
	private final JPanel contentPanel = new JPanel(new BorderLayout());

	CollapsiblePanel(String title) {
		super(new BorderLayout());
		titleButton = new JToggleButton(title);
		titleButton.setHorizontalAlignment(JToggleButton.LEFT);
		// Pressing the button has already flipped its selection, so setExpanded follows that new
		// state.
		titleButton.addActionListener(e -> setExpanded(titleButton.isSelected()));
		add(titleButton, BorderLayout.NORTH);
		add(contentPanel, BorderLayout.CENTER);
	}

	final JPanel getContentPanel() {
		return contentPanel;
	}

	final void setExpanded(boolean expanded) {
		titleButton.setSelected(expanded);
		// Any arrow already there is stripped before the new one is added, so repeated calls never
		// stack arrows; the title has no arrow until setExpanded first runs.
		titleButton.setText((expanded ? "\u25BE " : "\u25B8 ") + titleButton.getText().replaceFirst("^[\u25BE\u25B8] ", ""));
		contentPanel.setVisible(expanded);
		// The layout is redone so the parent resizes to the shown or hidden content.
		revalidate();
	}
}
