/*
 * Holds the settings for one enrichment analysis run as plain mutable fields behind the
 * AnalysisInput interface: input and output file paths, simulation and threshold options,
 * correlation type and organism. It also carries a cancellation flag and a progress listener, the
 * two fields declared volatile so they can be read across threads. Each setter stores its argument
 * without any check, so range and null handling is left to whoever reads the values.
 */
package com.telvizo.labs.enviz.enrichment;

public class AnalysisInputImpl implements AnalysisInput {

	/**
	 * Simulations start switched off, and mhgMaxIndex and numOfBetterAllowed start at zero.
	 */
	private boolean runSimulations = false;
	private int mhgMaxIndex = 0;
	/**
	 * The significance pivot threshold is the only numeric setting with a non-zero default, so a
	 * caller that never sets it still gets 500.
	 */
	private float significancePivotThreshold = 500f;
	private int numOfBetterAllowed = 0;
	/**
	 * Left at the Java defaults until set: zero simulations and a p-value threshold of 0.0f.
	 */
	private int numOfSimulations;
	private float pValueThreshold;
	/**
	 * Every path starts as null, so a getter returns null for a file that was never given; the
	 * setters do not check that a path exists or is readable.
	 */
	private String annotationsFile = null;
	private String correlationFile = null;
	private String primaryDataFile = null;
	private String outputFile = null;
	private String pivotDataFile = null;
	/**
	 * Null until setCorrelationType is called.
	 */
	private CorrelationType correlationType;

	/**
	 * Volatile so that a change made on one thread, such as setCancelled(true) from a UI thread,
	 * becomes visible to another thread calling isCancelled without extra locking.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Volatile for the same reason, so a listener swapped in on one thread is seen by a thread
	 * that reads it.
	 */
	private volatile ProgressListener progressListener;
	/**
	 * Null until setOrganism is called.
	 */
	private String organism;

	@Override
	public final int getNumOfSimulations() {
		return numOfSimulations;
	}

	@Override
	public final void setNumOfSimulations(int numOfSimulations) {
		this.numOfSimulations = numOfSimulations;
	}

	@Override
	public final float getPValueThreshold() {
		return pValueThreshold;
	}

	@Override
	public final void setPValueThreshold(float pValueThreshold) {
		this.pValueThreshold = pValueThreshold;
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
		return primaryDataFile;
	}

	@Override
	public final void setPrimaryDataFile(String primaryDataFile) {
		this.primaryDataFile = primaryDataFile;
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
		return pivotDataFile;
	}

	@Override
	public final void setPivotDataFile(String pivotDataFile) {
		this.pivotDataFile = pivotDataFile;
	}

	@Override
	public final boolean isCancelled() {
		return cancelled;
	}

	@Override
	public final void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	/**
	 * The argument is stored as is, null included.
	 */
	@Override
	public final void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	@Override
	public final ProgressListener getProgressListener() {
		return progressListener;
	}

	@Override
	public final void setOrganism(String organism) {
		this.organism = organism;
	}

	@Override
	public final String getOrganism() {
		return organism;
	}

	@Override
	public final boolean isRunSimulations() {
		return runSimulations;
	}

	@Override
	public final void setRunSimulations(boolean runSimulations) {
		this.runSimulations = runSimulations;
	}

	@Override
	public final int getMhgMaxIndex() {
		return mhgMaxIndex;
	}

	@Override
	public final void setMhgMaxIndex(int mhgMaxIndex) {
		this.mhgMaxIndex = mhgMaxIndex;
	}

	@Override
	public final float getSignificancePivotThreshold() {
		return significancePivotThreshold;
	}

	@Override
	public final void setSignificancePivotThreshold(float significancePivotThreshold) {
		this.significancePivotThreshold = significancePivotThreshold;
	}

	@Override
	public final int getNumOfBetterAllowed() {
		return numOfBetterAllowed;
	}

	@Override
	public final void setNumOfBetterAllowed(int numOfBetterAllowed) {
		this.numOfBetterAllowed = numOfBetterAllowed;
	}
}
