/*
 * Collects min and max bounds for two value sets of an EnrichmentData and keeps them as Range
 * objects, along with two counts. analyze runs a PairRangeUpdater over the positive and negative
 * visits to fill the lower bounds, then fixes them into lowerRange. It then runs a
 * ValueRangeUpdater over the node scores to fill the upper bounds. The package-private getters and
 * setters let those two updaters read and widen the running bounds.
 */
package com.telvizo.labs.enviz.data;

public class RangeSummary {
	/**
	 * Minimums start at positive infinity so that the first value seen always replaces them.
	 */
	private double minLowerValue = Double.POSITIVE_INFINITY;
	private double maxLowerValue;
	private double minUpperValue = Double.POSITIVE_INFINITY;
	private double maxUpperValue;
	private int lowerCount;
	private int upperCount;
	private Range lowerRange;
	private Range upperRange;

	public final Range getLowerRange() {
		return lowerRange;
	}

	public final Range getUpperRange() {
		return upperRange;
	}

	public final int getLowerCount() {
		return lowerCount;
	}

	public final int getUpperCount() {
		return upperCount;
	}

	public final void analyze(EnrichmentData enrichmentData) {
		PairRangeUpdater rangeUpdater = new PairRangeUpdater(this);
		ValueRangeUpdater updater = new ValueRangeUpdater(this);
		enrichmentData.visitPositive(rangeUpdater);
		enrichmentData.visitNegative(rangeUpdater);
		// Built after both visits, so it covers positive and negative values together.
		lowerRange = new Range(minLowerValue, maxLowerValue);
		enrichmentData.visitNodeScores(updater);
		upperRange = new Range(minUpperValue, maxUpperValue);
		lowerCount = enrichmentData.getPosCount();
		upperCount = enrichmentData.getNegCount();
	}

	final double setMaxUpperValue(double _maxUpperValue) {
		maxUpperValue = _maxUpperValue;
		return maxUpperValue;
	}

	final double getMaxUpperValue() {
		return maxUpperValue;
	}

	final double setMinUpperValue(double _minUpperValue) {
		minUpperValue = _minUpperValue;
		return minUpperValue;
	}

	final double getMinUpperValue() {
		return minUpperValue;
	}

	final double setMinLowerValue(double _minLowerValue) {
		minLowerValue = _minLowerValue;
		return minLowerValue;
	}

	final double getMinLowerValue() {
		return minLowerValue;
	}

	final double setMaxLowerValue(double _maxLowerValue) {
		maxLowerValue = _maxLowerValue;
		return maxLowerValue;
	}

	final double getMaxLowerValue() {
		return maxLowerValue;
	}
}
