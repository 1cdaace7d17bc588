/*
 * Cytoscape task factory that holds the settings for one enrichment visualization. Each time a
 * task iterator is requested, it passes those settings unchanged to a new EnrichmentNetworkTask.
 * isReady always returns true, so the framework may start it at any time.
 */
package com.telvizo.labs.enviz.visualization.pathway;

import com.telvizo.labs.enviz.data.EnrichmentFile;
import com.telvizo.labs.enviz.ui.EnvizControlPanel;
import com.telvizo.labs.enviz.visualization.VisualizationStyles;

import org.cytoscape.work.AbstractTaskFactory;
import org.cytoscape.work.TaskIterator;

public class EnrichmentNetworkTaskFactory extends AbstractTaskFactory
{
    private final EnrichmentFile enrichmentFile;
    /**
     * Must not be null: the task constructor takes a primitive double, so this value is unboxed
     * when createTaskIterator runs.
     */
    private final Double threshold;
    private final boolean showNameMapping;
    private final boolean deleteOnEmpty;
    private final VisualizationStyles styles;
    private final EnvizControlPanel resultsPanel;
    //-----------------------------------------------------------------------------
    public EnrichmentNetworkTaskFactory(
             final EnvizControlPanel resultsPanel,
             final Double threshold,
             final EnrichmentFile enrichmentFile,
             final VisualizationStyles styles,
             boolean deleteOnEmpty,
             boolean showNameMapping)
    {
        this.resultsPanel = resultsPanel;
        this.threshold = threshold;
        this.enrichmentFile = enrichmentFile;
        this.styles = styles;
        this.deleteOnEmpty = deleteOnEmpty;
        this.showNameMapping = showNameMapping;
    }
    //-----------------------------------------------------------------------------
    @Override public final TaskIterator createTaskIterator()
    {
    	// Convert external data into the CyNetwork that we plan to use in the next steps...
    	final EnrichmentNetworkTask gameTask;
    	// Each call builds a new task. Tasks from repeated calls share the same panel, file and
    	// styles objects but keep their own fields.
    	gameTask =
    		new EnrichmentNetworkTask(
    			resultsPanel,
    			threshold,
    			enrichmentFile,
    			styles,
    			deleteOnEmpty,
                showNameMapping);

    	return new TaskIterator(gameTask);
    }
    //-----------------------------------------------------------------------------
    @Override public final boolean isReady() { return true; }
    //-----------------------------------------------------------------------------
}
