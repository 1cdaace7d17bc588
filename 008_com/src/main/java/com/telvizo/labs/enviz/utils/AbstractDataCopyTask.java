/*
 * Base for named, cancellable copy tasks: cancel() raises a flag that isHalted() reports back, and
 * each subclass supplies run().
 */
package com.telvizo.labs.enviz.utils;

import org.cytoscape.work.AbstractTask;
import org.cytoscape.work.TaskMonitor;

public abstract class AbstractDataCopyTask extends AbstractTask implements HaltableTask {
	/**
	 * Volatile, so a write by cancel() on one thread is visible to isHalted() callers on another
	 * thread.
	 */
	protected volatile boolean cancelled = false;
	private final String name;
	
	public AbstractDataCopyTask(final String name) {
		this.name = name;
	}
	
	@Override public boolean isHalted() {
	    return cancelled;
	}

	public void cancel() {
		this.cancelled = true;
	}
	
	public final String getTaskName() {
		return this.name;
	}

	@Override public abstract void run(final TaskMonitor taskMonitor);
}
