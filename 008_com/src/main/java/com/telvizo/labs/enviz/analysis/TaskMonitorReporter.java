package com.telvizo.labs.enviz.analysis;

import com.telvizo.labs.enviz.enrichment.ProgressListener;

import org.cytoscape.work.TaskMonitor;

/**
 * Provides access to the TaskMonitor for a Task and forwards the progress
 * reports of the service to it.
 */
public class TaskMonitorReporter implements ProgressListener {

    /**
     * A reporter is built inside each run, so it belongs to that run's monitor only.
     */
    private TaskMonitor monitor;

    /**
     * Constructs the TaskMonitorReporter with the TaskMonitor for task
     * tracking.
     *
     * @param taskMonitor the TaskMonitor provided for a Task, as part of the
     * run method.
     */
    public TaskMonitorReporter(TaskMonitor taskMonitor) {
        this.monitor = taskMonitor;
    }

    /**
     * Sets the status message of the monitor to each message as provided.
     *
     * @param message the new status message.
     */
    @Override
    public final void reportMessage(final String message) {
        // Each message replaces the previous status; messages are not accumulated.
        monitor.setStatusMessage(message);
    }

    /**
     * Updates the progress bar to the current percentage, once each iteration
     * of the service runs.
     *
     * @param percent the new value of the percent complete for the progress
     * bar.
     */
    @Override
    public final void reportPercent(final int percent) {
        // Convert the percentage into a fraction, capped at 100.0
        double progress = Math.min(((double) percent) / 100.0, 100.0);
        // The monitor takes progress as a fraction, so percent 45 becomes 0.45.
        monitor.setProgress(progress);
    }
}
