/*
 * Queues a SplashRunnable on the Swing event thread and returns at once, without waiting for the
 * dialog.
 */
package com.telvizo.labs.enviz.ui.tasks;

import javax.swing.SwingUtilities;

import org.cytoscape.work.AbstractTask;
import org.cytoscape.work.TaskMonitor;

public class ShowSplashTask extends AbstractTask {
	public ShowSplashTask() {}

	@Override
	public final void run(final TaskMonitor taskMon) {
		SwingUtilities.invokeLater(new SplashRunnable(this));
	}
}
