/*
 * Prints progress percentages and messages to standard output, with each line prefixed by
 * "MONITOR".
 */
package com.telvizo.labs.enviz.enrichment;

public class ConsoleProgressListener implements ProgressListener {
	@Override
	public final void reportPercent(int percent) {
		System.out.println("MONITOR: percentComplete=" + percent);
	}

	@Override
	public final void reportMessage(String message) {
		System.out.println("MONITOR: " + message);
	}

}
