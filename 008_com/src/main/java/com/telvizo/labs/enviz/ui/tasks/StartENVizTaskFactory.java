/*
 * A task factory that keeps the ENViz given to its constructor and passes that same instance to
 * each new StartENVizTask. isReady returns true unconditionally.
 */
package com.telvizo.labs.enviz.ui.tasks;

import com.telvizo.labs.enviz.ENViz;

import org.cytoscape.work.Task;
import org.cytoscape.work.TaskFactory;
import org.cytoscape.work.TaskIterator;

public class StartENVizTaskFactory implements TaskFactory {
    private ENViz viz;

	public StartENVizTaskFactory(final ENViz viz) {
        this.viz = viz;
	}

	@Override
	public final TaskIterator createTaskIterator() {
		return new TaskIterator(new Task[] { new StartENVizTask(this.viz) });
	}

	public final boolean isReady() { return true; }
}
