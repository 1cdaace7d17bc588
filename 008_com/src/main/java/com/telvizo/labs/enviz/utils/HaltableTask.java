/*
 * A Task with a halt flag; isCancelled defaults to reporting isHalted.
 */
package com.telvizo.labs.enviz.utils;

import org.cytoscape.work.Task;

public interface HaltableTask extends Task
{

	public boolean isHalted();

	public default boolean isCancelled() { return isHalted(); }
}
