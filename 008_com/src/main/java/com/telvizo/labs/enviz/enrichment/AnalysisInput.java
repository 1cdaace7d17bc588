/*
 * Carries the settings of one enrichment analysis: the input and output file paths, the organism,
 * the correlation method, the mHG and significance thresholds and the simulation options. It also
 * holds a progress listener and a cancelled flag for the run.
 */
package com.telvizo.labs.enviz.enrichment;

/**
 * The settings of one enrichment analysis, as EnrichmentNetwork reads them.
 */
public interface AnalysisInput {

	/**
	 * Identifies the algorithm for creating the correlation values.
	 */
	public enum CorrelationType {
		/**
		 * Spearman is first and Pearson second; DataMatrix's SPEARMAN and PEARSON indexes, 0 and
		 * 1, follow this order.
		 */
		Spearman, Pearson
	}

	String getPrimaryDataFile();
	void setPrimaryDataFile(String primaryDataFile);
	String getPivotDataFile();
	void setPivotDataFile(String pivotDataFile);
	String getCorrelationDataFile();
	void setCorrelationDataFile(String correlationDataFile);
	String getAnnotationFile();
	void setAnnotationFile(String annotationFile);
	String getOutputFile();
	void setOutputFile(String outputFile);
	String getOrganism();
	void setOrganism(String organism);
	CorrelationType getCorrelationType();
	void setCorrelationType(CorrelationType type);
	float getPValueThreshold();
	void setPValueThreshold(float pValueThreshold);
	int getMhgMaxIndex();
	void setMhgMaxIndex(int mhgMaxIndex);
	boolean isRunSimulations();
	void setRunSimulations(boolean runSimulations);
	int getNumOfSimulations();
	void setNumOfSimulations(int numOfSimulations);
	float getSignificancePivotThreshold();
	void setSignificancePivotThreshold(float significancePivotThreshold);
	int getNumOfBetterAllowed();
	void setNumOfBetterAllowed(int numOfBetterAllowed);
	ProgressListener getProgressListener();
	void setProgressListener(ProgressListener progressListener);
	boolean isCancelled();
	void setCancelled(boolean cancelled);
}
