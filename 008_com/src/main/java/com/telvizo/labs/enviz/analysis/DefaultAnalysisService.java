package com.telvizo.labs.enviz.analysis;

import com.telvizo.labs.enviz.data.FileNames;
import com.telvizo.labs.enviz.enrichment.AnalysisInput;
import com.telvizo.labs.enviz.enrichment.EnrichmentWrapper;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.EnumMap;

/**
 * When EnrichmentAnalysisTask is run, the run method starts the service which
 * sends the progress reports to the TaskMonitorReporter.
 * <p>
 * The DefaultAnalysisService connects analyze method to the EnrichmentWrapper
 * which takes AnalysisInput and performs an enrichment Analysis with it
 * and notifies the listeners upon completion of the EnrichmentCalculation.
 * <p>
 * The DefaultAnalysisService also connects addListener to the EnrichmentWrapper
 * which registers listeners who are notified upon the completion of the
 * Enrichment calculations.
 * <p>
 * outputFileNames is a map of enum names to file names.
 */
public class DefaultAnalysisService implements AnalysisService {

    /**
     * AnalysisService.DEFAULT is a single static instance, so every analysis run through it shares
     * this wrapper and its registered listeners.
     */
    private EnrichmentWrapper wrapper = new EnrichmentWrapper();
    private EnumMap outputFileNames = createOutputFileNames();

    /**
     * The constructor is package-private, so outside code reaches the service only through
     * AnalysisService.DEFAULT.
     */
    DefaultAnalysisService() {
        //NO-OP
    }

    /**
     * analyze(AnalysisInput)
     * @param input the AnalysisInput for the current job to be analyzed
     * @throws IOException
     *
     * {@inheritDoc}
     */
    @Override
    public final void analyze(final AnalysisInput input) throws IOException {
        wrapper.run(input);
    }

    /**
     * addListener(PropertyChangeListener)
     * @param pcl the PropertyChangeListener to be notified
     *
     * {@inheritDoc}
     */
    @Override
    public final void addListener(final PropertyChangeListener pcl) {
        // Listeners go on the shared wrapper, so they stay registered for every later run, not
        // just the current one.
        wrapper.addAnalysisFinishedListener(pcl);
    }

    /**
     * getOutputFileNames
     * @return the names of the files produced by the analysis, keyed by
     * FileNames.
     *
     * {@inheritDoc}
     */
    @Override
    public final EnumMap getOutputFileNames() {
        // This returns the live field, not a copy, so a caller that modifies the map changes it
        // for every later caller.
        return outputFileNames;
    }

    /**
     * createOutputFileNames
     * @return the output files as a Map.
     */
    private EnumMap createOutputFileNames() {
	// Keys are FileNames constants and values are bare file names with no directory. Enrichments,
	// cutoffs and lower b have positive and negative files; upper B has only one.
	EnumMap outputFiles = new EnumMap(FileNames.class);
	outputFiles.put(FileNames.ENRICHMENT_POS, "enrichments.positive.tab");
	outputFiles.put(FileNames.ENRICHMENT_NEG, "enrichments.negative.tab");
	outputFiles.put(FileNames.CORRELATION, "correlation.tab");
	outputFiles.put(FileNames.CORRELATION_CUTOFFS_POS, "mHG_Threshold.positive.tab");
	outputFiles.put(FileNames.CORRELATION_CUTOFFS_NEG, "mHG_Threshold.negative.tab");
	outputFiles.put(FileNames.ANALYSIS_STATISTICS, "analysis_statistics.json");
	outputFiles.put(FileNames.UPPER_B, "mHG_upper_B.tab");
	outputFiles.put(FileNames.LOWER_B_NEG, "mHG_lower_b.negative.tab");
	outputFiles.put(FileNames.LOWER_B_POS, "mHG_lower_b.positive.tab");
        return outputFiles;
    }
}
