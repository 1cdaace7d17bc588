/*
 * Creates GoEnrichmentTask instances for the task framework, keeping the constructor arguments and
 * passing them to each new task. Every call to createTaskIterator builds a fresh task, and the
 * factory always reports itself ready.
 */
package com.telvizo.labs.enviz.visualization.go;

import com.telvizo.labs.enviz.data.EnrichmentFile;
import com.telvizo.labs.enviz.ui.EnvizControlPanel;
import com.telvizo.labs.enviz.visualization.VisualizationStyles;

import org.cytoscape.work.AbstractTaskFactory;
import org.cytoscape.work.Task;
import org.cytoscape.work.TaskIterator;

public class GoEnrichmentTaskFactory extends AbstractTaskFactory {
    private final EnrichmentFile dataSet;
    private final Double threshold;
    private final boolean reportMissing;
    private final boolean useCumulative;
    private final VisualizationStyles styles;
    private final EnvizControlPanel resultsPanel;

    public GoEnrichmentTaskFactory(EnvizControlPanel panel, Double threshold,
                                   EnrichmentFile dataSet, VisualizationStyles styles,
                                   boolean reportMissing, boolean useCumulative) {
        this.resultsPanel = panel;
        this.threshold = threshold;
        this.dataSet = dataSet;
        this.styles = styles;
        this.reportMissing = reportMissing;
        this.useCumulative = useCumulative;
    }

    /**
     * Returns an iterator holding exactly one task, built from the stored settings.
     */
    public final TaskIterator createTaskIterator() {
        return new TaskIterator(new Task[] {
                new GoEnrichmentTask(resultsPanel, threshold, dataSet,
                        styles, reportMissing, useCumulative)
         });
    }

    /**
     * No precondition is checked, so the factory is ready in any state.
     */
    public final boolean isReady() {
        return true;
    }
}
