package com.telvizo.labs.enviz.visualization.generic;

import com.telvizo.labs.enviz.utils.CopyHaltedException;

import com.telvizo.labs.enviz.attributes.AttributeAccess;
import com.telvizo.labs.enviz.attributes.AttributeWriter;
import com.telvizo.labs.enviz.data.CountSummary;
import com.telvizo.labs.enviz.data.Correlations;
import com.telvizo.labs.enviz.data.DataLoader;
import com.telvizo.labs.enviz.data.DataManager;
import com.telvizo.labs.enviz.data.EnrichmentData;
import com.telvizo.labs.enviz.data.EnrichmentFile;
import com.telvizo.labs.enviz.data.EnrichmentFilter;
import com.telvizo.labs.enviz.data.CorrelationCutoffs;
import com.telvizo.labs.enviz.data.EnrichmentTable;
import com.telvizo.labs.enviz.data.NetworkSettings;
import com.telvizo.labs.enviz.data.NetworkUpdater;
import com.telvizo.labs.enviz.data.Range;
import com.telvizo.labs.enviz.ui.EnvizControlPanel;
import com.telvizo.labs.enviz.utils.AbstractDataCopyTask;
import com.telvizo.labs.enviz.utils.EdgeNeighbors;
import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.utils.NetworkBuilder;
import com.telvizo.labs.enviz.utils.ProgressListener;
import com.telvizo.labs.enviz.visualization.VisualizationStyles;
import com.telvizo.labs.enviz.visualization.ViewManagerApi;
import com.telvizo.labs.enviz.visualization.VisualStyleProvider;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.cytoscape.equations.Equation;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.work.TaskMonitor;

/**
 * Task that loads an enrichment file, builds a generic enrichment network from it, stores its
 * updater, annotates and registers it, then hands it to the view manager. A halted run destroys
 * the partly built network.
 */
public class GenericEnrichmentVisualizationTask extends AbstractDataCopyTask {
    private final VisualizationStyles styles;
    private final Double cutoff;
    private final EnrichmentFile enrichmentDataFile;
    private final boolean showErrors;
    private final EnvizControlPanel networkNameSink;

    private final boolean includeNegative;

    /**
     *
     * @param networkNameSink
     * @param cutoff
     * @param enrichmentDataFile Data file used to construct the network.
     * @param styles
     * @param showErrors whether the data of the file is discarded when the task is halted
     * @param includeNegative whether the negative values are registered as well
     */
    public
    GenericEnrichmentVisualizationTask(EnvizControlPanel networkNameSink, Double cutoff,
                                                    EnrichmentFile enrichmentDataFile,
                                                    VisualizationStyles styles, boolean showErrors, boolean includeNegative) {
        super( "Visualizing Generic Enrichment Analysis Results" );
        this.networkNameSink = networkNameSink;
        this.cutoff = cutoff;
        this.enrichmentDataFile = enrichmentDataFile;
        this.showErrors = showErrors;
        this.includeNegative = includeNegative;
        this.styles = styles;
    }

    @Override
    public final void run(TaskMonitor taskMonitor) {
        ProgressListener progressTracker = new ProgressListener( this, taskMonitor );
        // Declared outside the try so the halt handler can destroy what was built. It is still
        // null if the halt came before the network was created.
        CyNetwork network = null;
        try {
            DataLoader dataLoader = new DataLoader(enrichmentDataFile, progressTracker);
            // An incomplete load ends the task quietly, with no network and no message.
            if ( !dataLoader.isComplete() ) {
                return;
            }
            final String organism = dataLoader.getOrganism();
            System.err.println("num pivots " + dataLoader.getPivotCount());
            System.err.println("num annotations " + dataLoader.getAnnotationCount());
            System.err.println("num primary data " + dataLoader.getPrimaryDataCount());
            System.err.println("organism " + dataLoader.getOrganism());
            System.err.println("correlation type " + dataLoader.getCorrelationType());
            EnrichmentData enrichmentData = new EnrichmentTable(cutoff);
            taskMonitor.setStatusMessage("Importing enrichments.positive data...");
            progressTracker.reset();
            // The positive load reports progress against the pivot count. The negative load reuses
            // the tracker after a reset without setting a new total.
            progressTracker.setTotal(dataLoader.getPivotCount());
            enrichmentData.loadPositiveEnrichments(enrichmentDataFile, progressTracker);
            taskMonitor.setStatusMessage("Importing enrichments.negative data...");
            progressTracker.reset();
            enrichmentData.loadNegativeEnrichments(enrichmentDataFile, progressTracker);
            // Runs after both loads, so the pathway details are applied to the positive and
            // negative data together.
            enrichmentData.getPathwayDetails().analyze(enrichmentData);

            network = NetworkBuilder.createGenericEnrichmentNetwork(enrichmentData, buildNetworkName(enrichmentDataFile, organism) );
            // do we have any edges?
            if (network.getEdgeCount() == 0) {
                // An edgeless network ends the task with this message. The network created above
                // is left as it is.
                MessageDialogs.showError("We didn't find any enrichments to visualize. Perhaps your enrichment cutoff is set too high or your analysis was done with the wrong organism.");
                return;
            }
            // Scores are written before the cutoffs and correlations are built and before the
            // updater is stored for this network.
            setCumulativeEnrichmentValues(enrichmentData, network);
            // These node ids bound both the cutoffs and the correlations. The count summary pairs
            // their number with the file's annotation count.
            Set<Long> annotatedNodesInView = EdgeNeighbors.getNodeIds(network);
            progressTracker.reset();
            CountSummary counts  = new CountSummary(annotatedNodesInView.size(), dataLoader.getAnnotationCount());
            CorrelationCutoffs cutoffs = new CorrelationCutoffs(counts, annotatedNodesInView, enrichmentDataFile, progressTracker);
            progressTracker.reset();
            Correlations correlations = new Correlations(counts, enrichmentDataFile, annotatedNodesInView, progressTracker);
            NetworkUpdater updater = new NetworkUpdater(network, enrichmentDataFile, enrichmentData, cutoffs, correlations, dataLoader);
            // Stored before annotation and registration, so later lookups by network find the
            // updater.
            DataManager.INSTANCE.putData( network, updater );
            // update network and node attributes
            NetworkBuilder.annotateNetwork( network, dataLoader, enrichmentData );
            networkNameSink.setCumulativeRange(enrichmentData.getPathwayDetails().getUpperRange());
            // The source name and its range are registered only when negative values are included.
            if (includeNegative) {
                Range range = styles.computeCumulativeRange(enrichmentData, enrichmentDataFile);
                networkNameSink.applyCumEnrichRange(enrichmentDataFile.getSourceName(), range);
            }
            taskMonitor.setStatusMessage("Displaying network of results...");
            org.cytoscape.utils.CyUtils.ensureNetworkRegistered(network);
            ViewManagerApi.defaultInstance.buildView(network, taskMonitor);
        } catch (CopyHaltedException halt) {
            // network may still be null here if the halt came before it was built.
            EdgeNeighbors.destroyNetwork(network);
            if ( showErrors ) {
                NetworkSettings.DEFAULT.removeValue(this.enrichmentDataFile.getSourceName());
            }
        }
    }

    /**
     * Copies each generic annotation node's score, looked up by node name, into its
     * "CumEnrichmentValue" attribute, and gives it the "NormalizedCumEnrichmentValue" equation
     * of the file's cumulative coloring range, which the style's fill reads. Other node types and
     * names without a score are left unchanged.
     */
    private void setCumulativeEnrichmentValues(EnrichmentData enrichmentData, CyNetwork network) {
        Equation normEquation = VisualStyleProvider.defaultProvider.getEquation(enrichmentDataFile.getSourceName());
        List<CyNode> nodeList = network.getNodeList();
        for (CyNode node : nodeList) {
            if (AttributeAccess.getObjectType(network, node) != EnrichmentFilter.GENERIC_ANNOTATION) {
                continue;
            }
            String name = AttributeAccess.getName(network, node);
            Double score = enrichmentData.getNodeScore(name);
            if (score != null) {
                AttributeWriter.setValue(network, node, "CumEnrichmentValue", score);
                AttributeWriter.setEquation(network, node, "NormalizedCumEnrichmentValue", normEquation);
            }
        }
    }

    /**
     * @param enrichmentDataFile Data file used to construct the network.
     * @param genesTypeOrOrg The organism that has been analyzed
     * @return The name of the network: the file name without extension, followed by the organism.
     */
    private String buildNetworkName(EnrichmentFile enrichmentDataFile, String genesTypeOrOrg) {
        String fullPath = enrichmentDataFile.getSourceName();
        String name = new File(fullPath).getName();
        // Only the last extension is dropped, e.g. "/data/run.v2.txt" with organism "mouse" gives
        // "run.v2 enrichments (mouse)". A name with no dot is kept whole.
        int lastDot = name.lastIndexOf('.');
        if (lastDot >= 0) {
            name = name.substring(0, lastDot);
        }
        return name + " enrichments" + " (" + genesTypeOrOrg + ")";
    }
}
