/*
 * Records whether a synchronous task run ended in cancellation. The loader passes a fresh instance
 * to each execute call and reads isCancelled afterwards to decide whether to give up. Per-task
 * events are ignored.
 */
package com.telvizo.labs.enviz.visualization.pathway;

import org.cytoscape.work.FinishStatus;
import org.cytoscape.work.ObservableTask;
import org.cytoscape.work.TaskObserver;

class CancellationObserver implements TaskObserver {
    private boolean cancelled;

    CancellationObserver() {
        cancelled = false;
    }

    @Override
    public final void taskFinished(ObservableTask task) {
    }

    @Override
    public final void allFinished(FinishStatus status) {
        // Overwritten on every allFinished call. Any finish type other than CANCELLED, including
        // failure, leaves the flag false.
        cancelled = (status.getType() == FinishStatus.Type.CANCELLED);
    }

    public final boolean isCancelled() {
        return cancelled;
    }
}
