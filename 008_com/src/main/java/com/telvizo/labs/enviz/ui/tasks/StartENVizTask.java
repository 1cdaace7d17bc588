/*
 * Starts ENViz on the Swing event thread. run queues a StartENVizRunnable and returns immediately.
 * The static getViz gives that runnable access to the private ENViz field.
 */
package com.telvizo.labs.enviz.ui.tasks;

import com.telvizo.labs.enviz.ENViz;

import javax.swing.SwingUtilities;

import org.cytoscape.work.AbstractTask;
import org.cytoscape.work.TaskMonitor;

public class StartENVizTask extends AbstractTask {
    private ENViz viz;

	public StartENVizTask(final ENViz viz) {
        this.viz = viz;
	}

    @Override
    public final void run(final TaskMonitor taskMon) {
        SwingUtilities.invokeLater(new StartENVizRunnable(this));
	}

	static final ENViz getViz(StartENVizTask task) {
		return task.viz;
	}
}
