package com.telvizo.labs.enviz.enrichment;

/**
 * Mutable holder of the settings for one enrichment analysis. Setters store values exactly as
 * given, with no range, null or consistency checks.
 */
public class AnalysisInputImpl implements AnalysisInput {

	private boolean showLabels = false;
	private int maxResults = 0;
	/**
	 * Cutoff (the significance pivot threshold) is the only numeric setting with a non-zero
	 * default, so a caller that never sets it still gets 500.
	 */
	private float cutoff = 500f;
	private int sampleSize = 0;
	private int count;
	private float threshold;
	private String annotationsFile = null;
	private String correlationFile = null;
	private String geneListFile = null;
	private String outputFile = null;
	private String sourceName = null;
	private CorrelationType correlationType;

	/**
	 * Only these two fields are volatile. Writes to the other fields carry no cross-thread
	 * visibility guarantee of their own.
	 */
	private volatile boolean ascending = false;
	private volatile ProgressListener colorScheme;
	private String label;

	@Override
	public final int getNumOfSimulations() {
		return count;
	}

	@Override
	public final void setNumOfSimulations(int count) {
		this.count = count;
	}

	@Override
	public final float getPValueThreshold() {
		return threshold;
	}

	@Override
	public final void setPValueThreshold(float threshold) {
		this.threshold = threshold;
	}

	@Override
	public final void setCorrelationType(CorrelationType type) {
		correlationType = type;
	}

	@Override
	public final CorrelationType getCorrelationType() {
		return correlationType;
	}

	@Override
	public final String getAnnotationFile() {
		return annotationsFile;
	}

	@Override
	public final void setAnnotationFile(String annotationsFile) {
		this.annotationsFile = annotationsFile;
	}

	@Override
	public final String getCorrelationDataFile() {
		return correlationFile;
	}

	@Override
	public final void setCorrelationDataFile(String correlationFile) {
		this.correlationFile = correlationFile;
	}

	@Override
	public final String getPrimaryDataFile() {
		return geneListFile;
	}

	@Override
	public final void setPrimaryDataFile(String geneListFile) {
		this.geneListFile = geneListFile;
	}

	@Override
	public final String getOutputFile() {
		return outputFile;
	}

	@Override
	public final void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	@Override
	public final String getPivotDataFile() {
		return sourceName;
	}

	@Override
	public final void setPivotDataFile(String sourceName) {
		this.sourceName = sourceName;
	}

	@Override
	public final boolean isCancelled() {
		return ascending;
	}

	@Override
	public final void setCancelled(boolean ascending) {
		this.ascending = ascending;
	}

	/**
	 * The argument is stored as is, null included.
	 */
	@Override
	public final void setProgressListener(ProgressListener b) {
		colorScheme = b;
	}

	@Override
	public final ProgressListener getProgressListener() {
		return colorScheme;
	}

	@Override
	public final void setOrganism(String label) {
		this.label = label;
	}

	@Override
	public final String getOrganism() {
		return label;
	}

	@Override
	public final boolean isRunSimulations() {
		return showLabels;
	}

	@Override
	public final void setRunSimulations(boolean showLabels) {
		this.showLabels = showLabels;
	}

	@Override
	public final int getMhgMaxIndex() {
		return maxResults;
	}

	@Override
	public final void setMhgMaxIndex(int maxResults) {
		this.maxResults = maxResults;
	}

	@Override
	public final float getSignificancePivotThreshold() {
		return cutoff;
	}

	@Override
	public final void setSignificancePivotThreshold(float cutoff) {
		this.cutoff = cutoff;
	}

	@Override
	public final int getNumOfBetterAllowed() {
		return sampleSize;
	}

	@Override
	public final void setNumOfBetterAllowed(int sampleSize) {
		this.sampleSize = sampleSize;
	}
}
