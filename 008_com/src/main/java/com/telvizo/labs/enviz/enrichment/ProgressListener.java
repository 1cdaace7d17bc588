package com.telvizo.labs.enviz.enrichment;

/**
 * Watches for updates to job progress.
 */
public interface ProgressListener {
	/**
	 * This interface puts no range on percent.
	 */
	public void reportPercent(int percent);

	public void reportMessage(String message);
}
