/*
 * Loads GO term data, reads an enrichment file and turns it into two linked networks: an
 * enrichment network and a GO hierarchy summary network built from the enrichment network's
 * GO-to-GO edges. run moves through GO term loading, statistics, positive then negative
 * enrichments, range analysis, network building, registration with DataManager, two-way selection
 * syncing and range setup on the control panel, in that order. It returns early when the GO source
 * reports done, when the statistics are incomplete or when no edges were built. The shared
 * ProgressListener is reset between phases, and a halted copy destroys the networks made so far.
 */
package com.telvizo.labs.enviz.visualization.go;

import com.telvizo.labs.enviz.utils.CopyHaltedException;

import com.telvizo.labs.enviz.attributes.AttributeAccess;
import com.telvizo.labs.enviz.attributes.AttributeWriter;
import com.telvizo.labs.enviz.data.CountSummary;
import com.telvizo.labs.enviz.data.DataLoader;
import com.telvizo.labs.enviz.data.DataManager;
import com.telvizo.labs.enviz.data.EnrichmentData;
import com.telvizo.labs.enviz.data.EnrichmentFile;
import com.telvizo.labs.enviz.data.EnrichmentFilter;
import com.telvizo.labs.enviz.data.CorrelationCutoffs;
import com.telvizo.labs.enviz.data.EnrichmentStatistics;
import com.telvizo.labs.enviz.data.GoEnrichmentData;
import com.telvizo.labs.enviz.data.GoEnrichments;
import com.telvizo.labs.enviz.data.NetworkData;
import com.telvizo.labs.enviz.data.NetworkSettings;
import com.telvizo.labs.enviz.data.NetworkUpdater;
import com.telvizo.labs.enviz.data.Range;
import com.telvizo.labs.enviz.data.RangeSummary;
import com.telvizo.labs.enviz.ui.EnvizControlPanel;
import com.telvizo.labs.enviz.utils.AbstractDataCopyTask;
import com.telvizo.labs.enviz.utils.EdgeNeighbors;
import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.utils.NetworkBuilder;
import com.telvizo.labs.enviz.utils.ProgressListener;
import com.telvizo.labs.enviz.utils.StatusReporter;
import com.telvizo.labs.enviz.visualization.VisualStyleProvider;
import com.telvizo.labs.enviz.visualization.ViewManagerApi;
import com.telvizo.labs.enviz.visualization.VisualizationStyles;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.cytoscape.equations.Equation;
import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.model.events.RowsSetListener;
import org.cytoscape.work.TaskMonitor;

public class GoEnrichmentTask extends AbstractDataCopyTask {
    /**
     * Passed to GoEnrichments as its threshold; a higher value can leave the enrichment network
     * with no edges.
     */
    private final Double threshold;
    private final EnrichmentFile dataSet;
    /**
     * When true and no enrichments are found, the source name is removed from
     * NetworkSettings.DEFAULT.
     */
    private final boolean reportMissing;
    /**
     * When true, the cumulative and scaled enrichment ranges are computed and applied to the panel
     * for this source.
     */
    private final boolean useCumulative;
    private final VisualizationStyles styles;
    private final EnvizControlPanel panel;

    public GoEnrichmentTask(EnvizControlPanel panel, Double threshold, EnrichmentFile dataSet, VisualizationStyles styles,
                            boolean reportMissing, boolean useCumulative) {
        super("Visualize GO Enrichment Analysis Results");
        this.panel = panel;
        this.threshold = threshold;
        this.dataSet = dataSet;
        this.reportMissing = reportMissing;
        this.useCumulative = useCumulative;
        this.styles = styles;
    }

    @Override
    public final void run(TaskMonitor taskMonitor) {
        taskMonitor.setTitle(getTaskName());
        final ProgressListener listener = new ProgressListener(this, taskMonitor);
        // GO terms must be loaded before any enrichment data is read; if the reporter is already
        // done, the task ends without building anything.
        final StatusReporter statusReporter = GoTermSource.INSTANCE.load(listener);
        statusReporter.setListener(listener);
        if (statusReporter.isDone()) {
            return;
        }

        // Building the DataLoader reads the statistics; an incomplete result stops the task before
        // any network exists.
        final EnrichmentStatistics stats = new DataLoader(dataSet, listener);
        if (!stats.isComplete()) {
            return;
        }
        System.err.println("num pivots " + stats.getPivotCount());
        System.err.println("num annotations " + stats.getAnnotationCount());
        System.err.println("num primary data " + stats.getPrimaryDataCount());
        System.err.println("organism " + stats.getOrganism());
        System.err.println("correlation type " + stats.getCorrelationType());

        final GoEnrichmentData enrichmentData = new GoEnrichments(threshold);
        CyNetwork enrichNet = null;
        CyNetwork summaryNet = null;
        // The pivot count is set as the progress total only before the positive phase.
        int size = stats.getPivotCount();
        try {
            taskMonitor.setStatusMessage("Importing enrichments.positive data...");
            listener.reset();
            listener.setTotal(size);
            enrichmentData.loadPositiveEnrichments(dataSet, listener);
            taskMonitor.setStatusMessage("Importing enrichments.negative data...");
            listener.reset();
            enrichmentData.loadNegativeEnrichments(dataSet, listener);

            // Runs only after both positive and negative enrichments are loaded, because logRanges
            // and the panel read their ranges and counts from this same getPathwayDetails object.
            enrichmentData.getPathwayDetails().analyze(enrichmentData);

            logRanges(enrichmentData);
            listener.reset();
            taskMonitor.setStatusMessage("Building Enrichment Net & Filling in GO Hierarchy...");
            enrichNet = NetworkBuilder.createGoEnrichmentNetwork(enrichmentData, buildNetworkTitle(dataSet));
            // An enrichment network with no edges ends the task after the error dialog; the
            // summary network is never built in that case.
            if (enrichNet.getEdgeCount() == 0) {
                MessageDialogs.showError("We didn't find any enrichments to visualize. Perhaps your enrichment cutoff is set too high or your analysis was done with the wrong organism.");
                if (reportMissing) {
                    NetworkSettings.DEFAULT.removeValue(dataSet.getSourceName());
                }
                return;
            }
            listener.reset();
            // The node ids of the enrichment network, with the annotation count, size the count
            // summary that the correlation cutoffs are built from.
            Set nodeNames = EdgeNeighbors.getNodeIds(enrichNet);
            CountSummary counts = new CountSummary(nodeNames.size(), stats.getAnnotationCount());
            CorrelationCutoffs cutoffs = new CorrelationCutoffs(counts, nodeNames, dataSet, listener);
            NetworkUpdater networkUpdater = new NetworkUpdater(enrichNet, dataSet, enrichmentData, cutoffs, null, stats);
            // Must be registered before buildSummaryNetwork, which reads this NetworkData back
            // from DataManager by the enrichment network.
            DataManager.INSTANCE.putData(enrichNet, networkUpdater);
            NetworkBuilder.annotateNetwork(enrichNet, stats, enrichmentData);
            taskMonitor.setStatusMessage("Building Summary GO Network for GO enrichment network...");
            // The title is the file base name followed by " GO Hierarchy"; the full source name is
            // also passed on as the key used to look up the normalization equation.
            summaryNet = buildSummaryNetwork(enrichNet, MessageDialogs.getFileBaseName(dataSet.getSourceName()) + " GO Hierarchy", dataSet.getSourceName());
            taskMonitor.setStatusMessage("Displaying GO Networks...");
            registerSelectionListeners(enrichNet, summaryNet);

            // The panel's cumulative range comes from the upper range and its enrichment range
            // from the lower range of the same summary.
            panel.setCumulativeRange(enrichmentData.getPathwayDetails().getUpperRange());
            panel.setEnrichRange(enrichmentData.getPathwayDetails().getLowerRange());
            if (useCumulative) {
                Range range = styles.computeCumulativeRange(enrichmentData, dataSet);
                panel.applyCumEnrichRange(dataSet.getSourceName(), range);
                Range scaledRange = styles.computeEnrichmentRange(enrichmentData, dataSet);
                panel.applyEnrichRange(dataSet.getSourceName(), scaledRange);
            }
            // Both networks are registered before their views are synchronized.
            org.cytoscape.utils.CyUtils.ensureNetworkRegistered(enrichNet);
            org.cytoscape.utils.CyUtils.ensureNetworkRegistered(summaryNet);
            ViewManagerApi.defaultInstance.synchronizeNetworks(enrichNet, summaryNet, taskMonitor);
        } catch (CopyHaltedException halt) {
            destroyNetworks(enrichNet, summaryNet);
        }
    }


    /** Keeps the node selection of the two networks in sync in both directions. */
    private void registerSelectionListeners(CyNetwork enrichNet, CyNetwork summaryNet) {
        // Each listener copies selection in one direction only, from its first network to its
        // second; the pair together keeps both in step.
        org.cytoscape.utils.CyUtils.getServiceRegistrar().registerService(new SelectionSyncListener(this, enrichNet, summaryNet), RowsSetListener.class, new Properties());
        org.cytoscape.utils.CyUtils.getServiceRegistrar().registerService(new SelectionSyncListener(this, summaryNet, enrichNet), RowsSetListener.class, new Properties());
    }

    /**
     * The summary network is destroyed before the enrichment network it was copied from.
     */
    private void destroyNetworks(CyNetwork enrichNet, CyNetwork summaryNet) {
        EdgeNeighbors.destroyNetwork(summaryNet);
        EdgeNeighbors.destroyNetwork(enrichNet);
    }

    /**
     * Prints the range summary to standard error, then warns about GO nodes that have no GO term.
     */
    private void logRanges(final GoEnrichmentData enrichmentData) {
        final RangeSummary summary = enrichmentData.getPathwayDetails();
        System.err.println("GO Enrichment Range: " + summary.getLowerRange());
        System.err.println("GO Cum Enrichment Range: " + summary.getUpperRange());
        System.err.println("GO Enrichments (Positive) Size : " + summary.getLowerCount());
        System.err.println("GO Enrichments (Negative) Size : " + summary.getUpperCount());
        reportMissingNodes(enrichmentData);
    }

    /**
     * The warning names at most five entries. With 7 entries a, b, c, d, e, f, g the message ends
     * "CyNodes include:a, b, c, d, e, ..."; with 3 it ends "a, b, c" and has no ellipsis.
     */
    private void reportMissingNodes(GoEnrichmentData enrichmentData) {
        final int limit = 5;
        List missingNodes = enrichmentData.getEntries();
        if (!missingNodes.isEmpty()) {
            StringBuilder messageBuffer = new StringBuilder();
            messageBuffer.append("WARNING: Found ");
            messageBuffer.append(missingNodes.size());
            messageBuffer.append(" GO CyNodes without corresponding GOTerms. CyNodes include:");
            int size = Math.min(limit, missingNodes.size());
            for (int i = 0; i < size; i++) {
                messageBuffer.append((String) missingNodes.get(i));
                // The separator goes only between names, never after the last one shown.
                if (i < size - 1) {
                    messageBuffer.append(", ");
                }
            }
            if (missingNodes.size() > limit) {
                messageBuffer.append(", ...");
            }
            MessageDialogs.showError(messageBuffer.toString());

            System.err.println("after edt message");
        }
    }

    private String buildNetworkTitle(EnrichmentFile dataSet) {
        return MessageDialogs.getFileBaseName(dataSet.getSourceName()) + " GO enrichments";
    }

    /**
     * Keeps only edges whose source and target both have the GO object type, gives their endpoints
     * cumulative attributes, then copies those nodes and edges into a new network. The sets
     * collapse nodes shared by several edges, though a shared node's attributes are written once
     * per edge it belongs to.
     */
    private CyNetwork buildSummaryNetwork(CyNetwork enrichmentNetwork, String title, String attributeType) {
        NetworkData networkData = DataManager.INSTANCE.getData(enrichmentNetwork);
        EnrichmentData data = networkData.getData();
        CyNetwork network = NetworkBuilder.createCumulativeGoNetwork(title);
        // The equation is looked up by the attribute type, which the caller sets to the source
        // name.
        Equation equation = VisualStyleProvider.defaultProvider.getEquation(attributeType);
        Set nodes = new HashSet();
        Set edges = new HashSet();
        List edgeList = enrichmentNetwork.getEdgeList();
        for (Iterator it = edgeList.iterator(); it.hasNext();) {
            CyEdge edge = (CyEdge) it.next();
            CyNode source = edge.getSource();
            CyNode target = edge.getTarget();
            if (AttributeAccess.getObjectType(enrichmentNetwork, source) == EnrichmentFilter.GO) {
                if (AttributeAccess.getObjectType(enrichmentNetwork, target) == EnrichmentFilter.GO) {
                    applyCumulativeAttributes(enrichmentNetwork, source, data, equation);
                    applyCumulativeAttributes(enrichmentNetwork, target, data, equation);
                    nodes.add(source);
                    nodes.add(target);
                    edges.add(edge);
                }
            }
        }
        AttributeWriter.copySubnetwork(enrichmentNetwork, network, nodes, edges);
        // The summary network is registered with the same NetworkData object as the enrichment
        // network, not a copy made here.
        DataManager.INSTANCE.putData(network, networkData);
        return network;
    }

    /**
     * Looks up the cumulative score by the node's name and writes both attributes on the given
     * network's node; a node with no score gets neither attribute.
     */
    private void applyCumulativeAttributes(CyNetwork network, CyNode node, EnrichmentData data, Equation equation) {
        String goId = AttributeAccess.getName(network, node);
        Double cum = data.getNodeScore(goId);
        if (cum != null) {
            AttributeWriter.setValue(network, node, "CumEnrichmentValue", cum);
            AttributeWriter.setEquation(network, node,
                    "NormalizedCumEnrichmentValue",
                    equation);
        }
    }
}
