/*
 * Reads and writes analysis settings as keyed values in a NetworkView store, and falls back to
 * configured defaults for the directories and the maximum threshold. The constructor subscribes
 * two listeners to the shared path singletons. From then on, every path change writes that path's
 * parent directory into this store through applyInputDir and applyOutputDir.
 */
package com.telvizo.labs.enviz.ui.model;

import com.telvizo.labs.enviz.ENVizConfig;
import com.telvizo.labs.enviz.data.NetworkView;
import com.telvizo.labs.enviz.enrichment.AnalysisInput;

/// <p> Analysis settings kept in a {@link NetworkView}-based settings store.
public class AnalysisSettings {
  private NetworkView store;
  
  /// Registers listeners that remember the parent directories of chosen
  /// input and output paths.
  public AnalysisSettings(NetworkView networkView) {
    this.store = networkView;
    
    // One listener serves all four input paths, so whichever of them was set last decides the
    // remembered input directory.
    final InputDirListener inputDirListener = new InputDirListener(this);
    EnrichmentInputPath.INSTANCE.addPathListener("PathChanged", inputDirListener);
    SampleInputPath.INSTANCE.addPathListener("PathChanged", inputDirListener);
    DataInputPath.INSTANCE.addPathListener("PathChanged", inputDirListener);
    ControlInputPath.INSTANCE.addPathListener("PathChanged", inputDirListener);  
    
    // Log and report paths share one listener, so the output directory follows whichever of the
    // two changed last.
    final OutputDirListener outputDirListener = new OutputDirListener(this);
    LogOutputPath.INSTANCE.addPathListener("PathChanged", outputDirListener);   
    ReportOutputPath.INSTANCE.addPathListener("PathChanged", outputDirListener);
  }
  
  public final String getAnalysisInputDir() {
    // Null means no directory has been remembered yet; the install directory is returned in that
    // case but not stored.
    String inputDir = store.getString("AnalysisInputDir");
    if (inputDir == null) {
      inputDir = ENVizConfig.INSTANCE.installDir;
    }
    return inputDir;
  }
  
  /** Returns the stored maximum threshold, storing the configured default
   *  if none is set yet.
   */
  public final int getMaxThreshold() {
    Integer threshold = store.getInteger("MaxThreshold");
    if (threshold == null) {
      threshold = ENVizConfig.INSTANCE.defaultMaxCount;
      // Writing the default back means later reads return the stored value even if the configured
      // default changes.
      setMaxThreshold(threshold);
    }
    return threshold;
  }
  
  /** @see #getMaxThreshold() */
  public final void setMaxThreshold(final Integer threshold) {
    store.putValue("MaxThreshold", threshold);    
  }
  
  public final String getAnalysisOutputDir() {
    String value = store.getString("AnalysisOutputDir");
    if (value == null) {
      value = ENVizConfig.INSTANCE.installDirPath;
    }
    return value;
  }
  
  public final String getCorrelationType() {
    // Holds a CorrelationType constant name as written by setCorrelationType, or null if it was
    // never set.
    return store.getString("AnalysisCorrelationType");
  }
  
  public final void setCorrelationType(final AnalysisInput.CorrelationType correlationType) {
    store.putValue("AnalysisCorrelationType", correlationType.name());
  }
  
  public final Double getEnrichmentThreshold() {
    return store.getDouble("EnrichmentThreshold");
  }
  
  public final void setEnrichmentThreshold(final Double enrichmentThreshold) {
    store.putValue("EnrichmentThreshold", enrichmentThreshold);
  }
  
  public final String getOrganism() {
    return store.getString("Organism");
  }

  public final void setOrganism(String value) {
    store.putValue("Organism", value);
  }
  
  private void setAnalysisOutputDir(final String path) {
    store.putValue("AnalysisOutputDir", path);
  }
  
  private void setAnalysisInputDir(final String path) {
    store.putValue("AnalysisInputDir", path);
  }
  
  /**
   * Static entry points through which the directory listeners reach the private setters.
   */
  static final void applyInputDir(AnalysisSettings settings, String path) {
    settings.setAnalysisInputDir(path);
  }
  
  static final void applyOutputDir(AnalysisSettings settings, String path) {
    settings.setAnalysisOutputDir(path);
  }
}
