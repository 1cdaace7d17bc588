package com.telvizo.labs.enviz.analysis;

import com.telvizo.labs.enviz.enrichment.AnalysisInput;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.EnumMap;

/**
 * The AnalysisService runs the Analysis via the analyze method, maps file
 * types to enums for data storage and retrieval, and allows listeners to be
 * attached to the Task to assist in communication of results.
 */
public interface AnalysisService {

    /**
     * A reference to the default AnalysisService implementation in the system.
     */
    AnalysisService DEFAULT = new DefaultAnalysisService();

    /**
     * Performs Enrichment Analysis given an AnalysisInput.
     *
     * @param input the AnalysisInput for the current job to be analyzed
     * @throws IOException
     */
    void analyze(AnalysisInput input) throws IOException;

    /**
     * Register listeners to monitor the progress of the Analysis calculation.
     *
     * @param pcl the PropertyChangeListener to be notified
     */
    void addListener(PropertyChangeListener pcl);

    /**
     * Returns the names of the files produced by the analysis.
     *
     * @return a map of file names keyed by FileNames.
     */
    EnumMap getOutputFileNames();
}
