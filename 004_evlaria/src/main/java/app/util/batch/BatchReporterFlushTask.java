/*
 * TimerTask that flushes a BatchReporter's queued items when its timer fires.
 */
package app.util.batch;

import evlaria.util.BatchReporter;

import java.util.TimerTask;

public class BatchReporterFlushTask extends TimerTask {

    public final BatchReporter reporter;

    public BatchReporterFlushTask(BatchReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void run() {
        // Drops the reporter's reference to this pending task before flushing.
        reporter.timerTask = null;
        String message = "timed reporter is called, total count is " + reporter.items.size();
        reporter.flush();
    }
}
