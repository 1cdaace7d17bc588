/*
 * Task factory that hands out a single DataCopyTask built from the app and the earlier-version
 * label it was given; isReady returns true, so it can run at any time.
 */
package com.telvizo.labs.enviz;

import org.cytoscape.work.AbstractTaskFactory;
import org.cytoscape.work.Task;
import org.cytoscape.work.TaskIterator;

class DataCopyTaskFactory extends AbstractTaskFactory
{
    final ENViz app;

	DataCopyTaskFactory(ENViz app, String previousversion) {
		this.app = app;
		previousVersion = previousversion;
	}
	
	@Override
	public final TaskIterator createTaskIterator() {
		return new TaskIterator(new Task[] {new DataCopyTask(app, previousVersion)});
	}
	
	@Override
	public final boolean isReady() 
	{
		return true;
	}
	
	private String previousVersion;
}
