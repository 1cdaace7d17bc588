package com.telvizo.labs.enviz.analysis;

import com.telvizo.labs.enviz.enrichment.AnalysisInput;

import org.cytoscape.work.AbstractTaskFactory;
import org.cytoscape.work.Task;
import org.cytoscape.work.TaskIterator;

/**
 * The factory that can make an EnrichmentAnalysisTask on demand and
 * the mechanism by which it can run.
 */
public class EnrichmentTaskFactory extends AbstractTaskFactory {

    private final AnalysisInput job;

    /**
     * Constructs the factory for this job/run.
     *
     * @param job the AnalysisInput to be passed into the individual instances
     * of EnrichmentAnalysisTask that this factory creates.
     */
    public EnrichmentTaskFactory(final AnalysisInput job) {
        this.job = job;
    }

    /**
     *
     * @return a new instance of the Enrichment Task wrapped in a TaskIterator.
     */
    @Override
    public final TaskIterator createTaskIterator() {
        // Each call builds a new task, but all of them share this one job, so cancelling any task
        // sets halted on the job they all use.
        return new TaskIterator(new Task[]{new EnrichmentAnalysisTask(job)});
    }

    @Override
    public final boolean isReady() {
        // The factory is always ready; the job is not checked here.
        return true;
    }

}
