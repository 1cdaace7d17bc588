/*
 * Throttles progress updates sent to a Cytoscape TaskMonitor and exposes the HaltableTask for halt
 * checks. The report step is total/200, recomputed whenever the total is set.
 */
package com.telvizo.labs.enviz.utils;

import org.cytoscape.work.TaskMonitor;

public class ProgressListener
{

	private final HaltableTask task;

	public final HaltableTask getTask() { return task; }

	public ProgressListener( final HaltableTask task, final TaskMonitor taskMonitor)
	{

		this( task, taskMonitor, DEFAULT_ESTIMATED_TOTAL);
	}

	public ProgressListener(
			final HaltableTask task, final TaskMonitor taskMonitor, final int estimatedTotal)
	{

		REPORT_STEP = (estimatedTotal/STEPS);
		total = estimatedTotal;
		tm = taskMonitor;
		this.task = task;
	}

	public final void setTotal( final int total) {
		this.total = total;
		REPORT_STEP = (total / STEPS);
	}

	public final int getTotal() { return total; }

	public final void setStatusMessage( final String message)
	{
		tm.setStatusMessage( message);
	}

	/**
	 * Forwards progress only when amount has advanced a full step past the last report, capping
	 * the fraction at 1.0. With a total of 10,000 the step is 50, so 30 is skipped and 50 sets
	 * 0.005.
	 */
	public final void updateProgress( final int amount)
	{

		if (amount >= (lastReported + REPORT_STEP))
		{
			lastReported = amount;
			final double progress = ((double)amount)/total;
			tm.setProgress( Math.min( progress, 1.0d));
		}
	}

	public final void reset()
	{

		lastReported = 0;
		tm.setProgress( 0);
	}

	private int total;
	private int REPORT_STEP;

	private final TaskMonitor tm;
	private int lastReported;

	private static final int STEPS = 200;
	/**
	 * The default total of 800 gives a step of 4.
	 */
	private static final int DEFAULT_ESTIMATED_TOTAL = 4 * STEPS;
}
