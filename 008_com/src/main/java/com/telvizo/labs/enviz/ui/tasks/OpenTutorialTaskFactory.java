/*
 * A Cytoscape task factory. Each call builds an iterator holding one new OpenTutorialTask, and
 * isReady returns true unconditionally.
 */
package com.telvizo.labs.enviz.ui.tasks;

import org.cytoscape.work.Task;
import org.cytoscape.work.TaskFactory;
import org.cytoscape.work.TaskIterator;

public class OpenTutorialTaskFactory implements TaskFactory {
	public OpenTutorialTaskFactory() {}

	@Override
	public final TaskIterator createTaskIterator() {
		return new TaskIterator(new Task[] { new OpenTutorialTask() });
	}

	public final boolean isReady() { return true; }
}
