package com.telvizo.labs.enviz.analysis;

import com.telvizo.labs.enviz.enrichment.AnalysisInput;
import com.telvizo.labs.enviz.enrichment.DataMismatchException;
import com.telvizo.labs.enviz.utils.AbstractDataCopyTask;
import com.telvizo.labs.enviz.utils.MessageDialogs;

import lombok.SneakyThrows;

import org.cytoscape.work.TaskMonitor;

/**
 * The task wraps the Analysis calculation service and includes a progress
 * reporter that updates a progress bar with percentages.
 */
public class EnrichmentAnalysisTask extends AbstractDataCopyTask {

    private final AnalysisInput job;

    /**
     * Constructs this task with the job.
     *
     * @param job the AnalysisInput from the UI to be passed to the service.
     */
    public EnrichmentAnalysisTask(final AnalysisInput job) {
        super("Performing Enrichment Analysis");
        this.job = job;
    }

    /**
     *  Sets the job's halted toggle to true so the service knows to exit.
     */
    @Override
    public final void cancel() {
        super.cancel();
        // The halted flag lives on the job that the service also holds, so a running analyze call
        // can see the cancel and exit.
        job.setCancelled(true);
    }

    /**
     * Runs the actual task.
     * <p>
     * The TaskMonitor is provided to the TaskMonitorReporter so that
     * the TaskMonitor can display the status of the service. Failures in
     * DataMismatch and the service itself are caught and rethrown with a
     * descriptive message.
     *
     * @param monitor used by TaskMonitorReporter to complete the task.
     */
    @Override
    @SneakyThrows
    public final void run(final TaskMonitor monitor) {
        monitor.setTitle(getTaskName());
        monitor.setStatusMessage("Beginning Data Analysis...");
        // The listener must be set before analyze starts, or early progress reports would have no
        // monitor to reach.
        job.setProgressListener(new TaskMonitorReporter(monitor));
        try {
            AnalysisService.DEFAULT.analyze(job);
        } catch (DataMismatchException e) {
            // This clause must stay before the general Exception clause, which would otherwise
            // catch it. Only the message is kept; the cause is not chained.
            throw new Exception("Analysis failed, input file format error: "
                    + e.getMessage());
        } catch (Exception e) {
            String msg = "Analysis failed, BUG in analysis library: "
                    + e.getClass() + ":" + e.getMessage();
            String stackTrace = MessageDialogs.stackTraceToString(e, true);
            // Message and stack trace are joined with a <BR> inside HTML. The original exception
            // is kept as the cause.
            throw new Exception("<HTML>" + msg + "<BR>" + stackTrace + "</HTML>",
                    e);
        }
    }

}
