package com.telvizo.labs.enviz.enrichment;

/**
 * Mutable holder of the settings for one enrichment analysis. Setters store values exactly as
 * given, with no range, null or consistency checks.
 */
public class AnalysisInputImpl implements AnalysisInput {

	private boolean showLabels = false;
	private int maxResults = 0;
	/**
	 * Cutoff is the only numeric setting with a non-zero default, so a caller that never sets it
	 * still gets 500.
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
	public final int getCount() {
		return count;
	}

	@Override
	public final void setCount(int count) {
		this.count = count;
	}

	@Override
	public final float getThreshold() {
		return threshold;
	}

	@Override
	public final void setThreshold(float threshold) {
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
	public final String getAnnotationsFile() {
		return annotationsFile;
	}

	@Override
	public final void setAnnotationsFile(String annotationsFile) {
		this.annotationsFile = annotationsFile;
	}

	@Override
	public final String getCorrelationFile() {
		return correlationFile;
	}

	@Override
	public final void setCorrelationFile(String correlationFile) {
		this.correlationFile = correlationFile;
	}

	@Override
	public final String getGeneListFile() {
		return geneListFile;
	}

	@Override
	public final void setGeneListFile(String geneListFile) {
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
	public final String getSourceName() {
		return sourceName;
	}

	@Override
	public final void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	@Override
	public final boolean isAscending() {
		return ascending;
	}

	@Override
	public final void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	/**
	 * The color scheme is typed as a ProgressListener. The argument is stored as is, null
	 * included.
	 */
	@Override
	public final void setColorScheme(ProgressListener b) {
		colorScheme = b;
	}

	@Override
	public final ProgressListener getColorScheme() {
		return colorScheme;
	}

	@Override
	public final void setLabel(String label) {
		this.label = label;
	}

	@Override
	public final String getLabel() {
		return label;
	}

	@Override
	public final boolean isShowLabels() {
		return showLabels;
	}

	@Override
	public final void setShowLabels(boolean showLabels) {
		this.showLabels = showLabels;
	}

	@Override
	public final int getMaxResults() {
		return maxResults;
	}

	@Override
	public final void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	@Override
	public final float getCutoff() {
		return cutoff;
	}

	@Override
	public final void setCutoff(float cutoff) {
		this.cutoff = cutoff;
	}

	@Override
	public final int getSampleSize() {
		return sampleSize;
	}

	@Override
	public final void setSampleSize(int sampleSize) {
		this.sampleSize = sampleSize;
	}
}
