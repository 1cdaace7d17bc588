/*
 * Captures the control panel, cutoff, enrichment file, styles and two flags once. Each
 * createTaskIterator call builds a new visualization task from them and makes it the only task of
 * a fresh iterator, so one factory can start any number of separate runs.
 */
package com.telvizo.labs.enviz.visualization.generic;

import com.telvizo.labs.enviz.data.EnrichmentFile;
import com.telvizo.labs.enviz.ui.EnvizControlPanel;
import com.telvizo.labs.enviz.visualization.VisualizationStyles;

import org.cytoscape.work.AbstractTaskFactory;
import org.cytoscape.work.TaskIterator;

/**
 * Passes its settings unchanged to a new GenericEnrichmentVisualizationTask.
 */
public class GenericEnrichmentTaskFactory extends AbstractTaskFactory {

    private final Double cutoff;
    private final EnrichmentFile enrichmentDataFile;
    private final VisualizationStyles styles;
    private final EnvizControlPanel networkNameSink;
    private final boolean includeNegative;
    private final boolean showErrors;

    public
    GenericEnrichmentTaskFactory(EnvizControlPanel networkNameSink, Double cutoff, EnrichmentFile enrichmentDataFile,
                                 VisualizationStyles styles, boolean showErrors, boolean includeNegative) {
        this.networkNameSink = networkNameSink;
        this.cutoff = cutoff;
        this.enrichmentDataFile = enrichmentDataFile;
        this.styles = styles;
        this.showErrors = showErrors;
        this.includeNegative = includeNegative;
    }

    @Override
    public final TaskIterator createTaskIterator() {
        // The constructor takes the flags as showErrors then includeNegative, and they are passed
        // on in that same order.
        GenericEnrichmentVisualizationTask consolidatedTask =
                new GenericEnrichmentVisualizationTask(networkNameSink, cutoff, enrichmentDataFile, styles, showErrors, includeNegative);
        return new TaskIterator(consolidatedTask);
    }

    /**
     * Always true, so the factory makes no check on its arguments before creating tasks.
     */
    public final boolean isReady() {
        return true;
    }
}
