/*
 * Cytoscape task that reads an enrichment results file, builds a pathway enrichment network from
 * it and displays it. run first reads file statistics, then loads positive and negative
 * enrichments into one EnrichmentData, then builds the network. From the network's node ids and
 * pathway names it derives pivot cutoffs and a result-set linker, and registers a NetworkUpdater
 * for the network with DataManager. It then writes cumulative values and annotations onto nodes
 * and updates the control panel before showing the view. A single ProgressListener is reset before
 * each stage, and a TaskCancelledException inside the try passes the network built so far to
 * EdgeNeighbors.destroyNetwork.
 */
package com.telvizo.labs.enviz.visualization.pathway;

import com.telvizo.labs.enviz.data.CorrelationCutoffs;

import com.telvizo.labs.enviz.data.CountSummary;

import com.telvizo.labs.enviz.utils.TaskCancelledException;

import com.telvizo.labs.enviz.attributes.AttributeAccess;
import com.telvizo.labs.enviz.attributes.AttributeWriter;
import com.telvizo.labs.enviz.data.DataLoader;
import com.telvizo.labs.enviz.data.EnrichmentData;
import com.telvizo.labs.enviz.data.EnrichmentFile;
import com.telvizo.labs.enviz.data.EnrichmentFilter;
import com.telvizo.labs.enviz.data.EnrichmentResultsImpl;
import com.telvizo.labs.enviz.data.EnrichmentStatistics;
import com.telvizo.labs.enviz.data.DataManager;
import com.telvizo.labs.enviz.data.NetworkSettings;
import com.telvizo.labs.enviz.data.NetworkUpdater;
import com.telvizo.labs.enviz.data.Range;
import com.telvizo.labs.enviz.data.RangeSummary;
import com.telvizo.labs.enviz.data.ResultSetLinker;
import com.telvizo.labs.enviz.ui.EnvizControlPanel;
import com.telvizo.labs.enviz.utils.AbstractDataCopyTask;
import com.telvizo.labs.enviz.utils.EdgeNeighbors;
import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.utils.NetworkBuilder;
import com.telvizo.labs.enviz.utils.ProgressListener;
import com.telvizo.labs.enviz.visualization.VisualStyleProvider;
import com.telvizo.labs.enviz.visualization.VisualizationStyles;
import com.telvizo.labs.enviz.visualization.ViewManagerApi;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.cytoscape.equations.Equation;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.work.TaskMonitor;

//-----------------------------------------------------------------------------
public class EnrichmentNetworkTask extends AbstractDataCopyTask {

	private final EnrichmentFile enrichmentFile;
	/**
	 * Cutoff passed to EnrichmentResultsImpl. The message for an empty network names a high cutoff
	 * as one likely cause.
	 */
	private final double threshold;
	/**
	 * When true and the built network has no edges, the settings entry keyed by the file's source
	 * name is removed from NetworkSettings.DEFAULT.
	 */
	private final boolean deleteOnEmpty;
	/**
	 * Controls the name-mapping range computation and the panel update near the end of run.
	 */
	private final boolean showNameMapping;
	private final VisualizationStyles styles;
	private final EnvizControlPanel resultsPanel;

	//-----------------------------------------------------------------------------
	public EnrichmentNetworkTask(
			final EnvizControlPanel enrichmentPanel,
			final double threshold,
			final EnrichmentFile enrichmentFile,
			final VisualizationStyles styles,
			boolean deleteOnEmpty, boolean showNameMapping) {
		super("Visualizing WikiPathways Enrichment Analysis Results");
		this.resultsPanel = enrichmentPanel;
		this.threshold = threshold;
		this.enrichmentFile = enrichmentFile;
		this.styles = styles;
		this.deleteOnEmpty = deleteOnEmpty;
		this.showNameMapping = showNameMapping;
	}

	//-----------------------------------------------------------------------------
	@Override
	public final void run(TaskMonitor taskMonitor) {
		taskMonitor.setTitle(this.getTaskName());
		// Declared outside the try so the cancellation handler can reach it. It is still null if
		// cancellation happens before NetworkBuilder returns.
		CyNetwork enrichmentNet = null;
		// This one listener is shared by every loading stage; each stage calls reset on it first.
		ProgressListener progressListener = new ProgressListener(this, taskMonitor);
		try {

			// Read the statistics of the specified file
			final EnrichmentStatistics fileStats = new DataLoader(enrichmentFile, progressListener);
			// Stop now if there was a problem with the file
			if (!fileStats.isComplete()) {
				// Returns without building a network and without showing any message.
				return;
			}

			// initialize internal info
			final String organismName = fileStats.getOrganism();

			// print debugging info
			System.err.println("num pivots " + fileStats.getPivotCount());
			System.err.println("num annotations " + fileStats.getAnnotationCount());
			System.err.println("num primary data " + fileStats.getPrimaryDataCount());
			System.err.println("organism " + organismName);
			System.err.println("correlation type " + fileStats.getCorrelationType());

			// initialize the EnrichmentData class
			final EnrichmentData ptEnrichmentData = new EnrichmentResultsImpl(threshold);

			// A total, taken from the pivot count, is set only for this positive pass; the
			// negative pass below is not given one.
			taskMonitor.setStatusMessage("Importing enrichments.positive data...");
			progressListener.reset();
			progressListener.setTotal(fileStats.getPivotCount());
			ptEnrichmentData.loadPositiveEnrichments(enrichmentFile, progressListener);

			taskMonitor.setStatusMessage("Importing enrichments.negative data...");
			progressListener.reset();
			ptEnrichmentData.loadNegativeEnrichments(enrichmentFile, progressListener);

			// transfer total enrichment totals to total pathway enrichments object.
			ptEnrichmentData.getPathwayDetails().analyze(ptEnrichmentData);

			// debugging
			printRangeStats(ptEnrichmentData);

			// Build and name the network.
			progressListener.reset();
			taskMonitor.setStatusMessage("Building Enrichment Net...");
			// The name is the file name without its last extension, plus the organism. For
			// example, "/data/run1.tsv" with "Homo sapiens" gives "run1 enrichments (Homo
			// sapiens)".
			enrichmentNet = NetworkBuilder.createPathwayEnrichmentNetwork(ptEnrichmentData, networkName(enrichmentFile, organismName));

			// No enrichments: tell the user and stop.
			int edgeCount = enrichmentNet.getEdgeCount();
			// An edgeless network stops the task here, before anything is registered with
			// DataManager. The network object is not destroyed on this path.
			if (edgeCount == 0) {
				MessageDialogs.showInfo("We didn't find any enrichments to visualize. Perhaps your enrichment cutoff is set too high or your analysis was done with the wrong organism.");
				if (deleteOnEmpty) {
					NetworkSettings.DEFAULT.removeValue(enrichmentFile.getSourceName());
				}
				return;
			}

			progressListener.reset();
			// note the pivot list, and the # of annotations in the enrichment
			// data.
			final Set ptPivotList = EdgeNeighbors.getNodeIds(enrichmentNet);
			// Pairs the number of pivot node ids actually present in the network with the file's
			// annotation count.
			final CountSummary pivotSummary = new CountSummary(ptPivotList.size(), fileStats.getAnnotationCount());
			final CorrelationCutoffs ptPivotCutoffs = new CorrelationCutoffs(pivotSummary, ptPivotList, enrichmentFile, progressListener);

			// Pathway names are read back from the built network, not from the enrichment data.
			final Set ptAnnotations = PathwayLabels.getPathwayNames(enrichmentNet);

			progressListener.reset();
			// Uses the same pivot count as the cutoff summary, but paired with the primary data
			// count for the linker.
			final CountSummary annotationSummary = new CountSummary(ptPivotList.size(), fileStats.getPrimaryDataCount());
			final ResultSetLinker linker = new ResultSetLinker(annotationSummary, enrichmentFile, ptAnnotations, ptPivotList, organismName, progressListener);

			// listener for data changes on this network
			final NetworkUpdater networkUpdater = new NetworkUpdater(enrichmentNet, enrichmentFile, ptEnrichmentData, ptPivotCutoffs, linker, fileStats);

			// register the listener to the controller
			DataManager.INSTANCE.putData(enrichmentNet, networkUpdater);

			// add cumulative enrichment values to the pathway nodes
			addCumulativeValues(ptEnrichmentData, enrichmentNet, enrichmentFile.getSourceName());

			// add the node attributes
			NetworkBuilder.annotateNetwork(enrichmentNet, fileStats, ptEnrichmentData);

			taskMonitor.setStatusMessage("Displaying network of results...");

			// Update the results panel.
			final RangeSummary pathwayRange = ptEnrichmentData.getPathwayDetails();
			// Takes the upper range of the pathway details, the same value printRangeStats logs as
			// the cumulative enrichment range.
			resultsPanel.setCumulativeRange(pathwayRange.getUpperRange());

			// Calculate/update name-mapping results
			if (showNameMapping) {
				// Computed only when name mapping is shown. The panel stores it under the file's
				// source name.
				final Range ptPathwayEnrichmentRange = styles.computeCumulativeRange(ptEnrichmentData, enrichmentFile);
				// Update the results panel.
				resultsPanel.applyCumEnrichRange(enrichmentFile.getSourceName(), ptPathwayEnrichmentRange);
			}

			// Display the network.
			org.cytoscape.utils.CyUtils.ensureNetworkRegistered(enrichmentNet);
			// Display comes last, after every attribute is written and the network is registered.
			ViewManagerApi.defaultInstance.showNetwork(enrichmentNet, taskMonitor);
		} catch (TaskCancelledException cancelled) {
			// Cleans up whatever network exists on cancellation. enrichmentNet is null here if the
			// cancel came before the network was created.
			EdgeNeighbors.destroyNetwork(enrichmentNet);
		}

	}

	/**
	 * Writes the pathway range summary to standard error: the lower and upper ranges, and the
	 * lower and upper counts, which the log labels as positive and negative sizes.
	 */
	private void printRangeStats(EnrichmentData enrichmentData) {
		RangeSummary pathwayRange = enrichmentData.getPathwayDetails();
		System.err.println("Pathway Enrichment Range: " + pathwayRange.getLowerRange());
		System.err.println("Pathway Cum Enrichment Range: " + pathwayRange.getUpperRange());
		System.err.println("Pathway Enrichments (Positive) Size : " + pathwayRange.getLowerCount());
		System.err.println("Pathway Enrichments (Negative) Size : " + pathwayRange.getUpperCount());
	}

	//-----------------------------------------------------------------------------
	// Cumulative enrichment values for the pathway nodes
	//-----------------------------------------------------------------------------
	private void addCumulativeValues(EnrichmentData enrichmentData, CyNetwork enrichmentNet, String filePath) {
		// grab the associated normalization equation
		final Equation normEquation = VisualStyleProvider.defaultProvider.getEquation(filePath);

		// list of nodes to process
		final List<CyNode> nodeList = enrichmentNet.getNodeList();
		// iterate through the list of nodes, and update their cumulative enrichment
		// value attributes.
		for (final CyNode nextNode : nodeList) {
			// determine the node's type.. safe null check here.
			if (AttributeAccess.getObjectType(enrichmentNet, nextNode) == EnrichmentFilter.PATHWAY) {
				// grab the node's name
				final String pathwayName = AttributeAccess.getName(enrichmentNet, nextNode);
				// grab the cumulative enrichment value for this pathway.
				final Double cumEnrichmentValue = enrichmentData.getNodeScore(pathwayName);
				// A pathway node with no score in the enrichment data gets neither of the two
				// attributes below.
				if (cumEnrichmentValue == null) {
					continue;
				}

				AttributeWriter.setValue(enrichmentNet, nextNode, "CumEnrichmentValue", cumEnrichmentValue);
				// The same equation object is attached to every scored pathway node. It is looked
				// up once from VisualStyleProvider, keyed by the file's source name.
				AttributeWriter.setEquation(enrichmentNet, nextNode, "NormalizedCumEnrichmentValue", normEquation);
			}
		}
	}

	/**
	 * Uses only the last path element of the source name. For example, "a/b/run.v2.tsv" gives
	 * "run.v2", and a name with no dot is kept whole.
	 */
	private String networkName(final EnrichmentFile enrichmentFile, String organism) {
		final String sourcePath = enrichmentFile.getSourceName();
		// use the file part
		final File pthFile = new File(sourcePath);
		String extensionless = pthFile.getName();

		// if there is an extension, remove it.
		int extensionIdx = extensionless.lastIndexOf('.');
		// A name whose only dot comes first, such as ".hidden", becomes an empty base name.
		if (extensionIdx >= 0) {
			extensionless = extensionless.substring(0, extensionIdx);
		}

		// Done with the Name.
		return extensionless + " enrichments (" + organism + ")";
	}
}
