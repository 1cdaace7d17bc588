/*
 * Handles the key events it is given: Ctrl+Shift+C shows the owner's overlay panel and
 * Ctrl+Shift+R hides it, and returning true for these stops further dispatch of the event.
 */
package com.telvizo.labs.enviz.ui;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

import com.telvizo.labs.enviz.ui.model.ControlInputPath;

class KeyboardToggleDispatcher implements KeyEventDispatcher {

	final EnvizControlPanel panel;
	/**
	 * Starts false, so Ctrl+Shift+R does nothing until the overlay has been shown once.
	 */
	private boolean overlayVisible;

	KeyboardToggleDispatcher(final EnvizControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public final boolean dispatchKeyEvent(final KeyEvent e) {
		// Events already consumed are reported as handled too.
		if (e.isConsumed()) {
			return true;
		}

		if ((e.getKeyCode() == KeyEvent.VK_C) && e.isControlDown() && e.isShiftDown()) {
			showOverlay();
			return true;
		} else if ((e.getKeyCode() == KeyEvent.VK_R) && e.isControlDown() && e.isShiftDown()) {
			hideOverlay();
			return true;
		}
		return false;
	}

	private void showOverlay() {
		final boolean displayed = overlayVisible;
		if (displayed) {
			return;
		}

		EnvizControlPanel.getOverlayPanel(panel).setVisible(true);
		EnvizControlPanel.getOverlayPanel(panel).invalidate();
		panel.validate();
		overlayVisible = true;
	}

	private void hideOverlay() {
		final boolean hidden = !overlayVisible;
		if (hidden) {
			return;
		}

		// Hiding first sets the shared control path to a single space.
		ControlInputPath.INSTANCE.setPath(" ");
		EnvizControlPanel.getOverlayPanel(panel).setVisible(false);
		EnvizControlPanel.getOverlayPanel(panel).invalidate();
		panel.validate();
		overlayVisible = false;
	}
}
