/*
 * Widens the lower min and max of a shared RangeSummary with each visited value. visit casts its
 * arguments and passes them to updateRange.
 */
package com.telvizo.labs.enviz.data;

/**
 * Finds the min and max lower values.
 */
class PairRangeUpdater implements AttributeWriter {
	final RangeSummary ranges;

	PairRangeUpdater(RangeSummary ranges) {
		this.ranges = ranges;
	}

	public final void updateRange(String attribName, String attribValue,
			Double value) {

		// attribName and attribValue are not used, so only value changes the range.
		ranges.setMinLowerValue(Math
				.min(ranges.getMinLowerValue(), value));
		ranges.setMaxLowerValue(Math
				.max(ranges.getMaxLowerValue(), value));
	}

	@Override
	public final void visit(Object pathwayName, Object fieldName,
			Object newValue) {
		updateRange((String) pathwayName, (String) fieldName,
				(Double) newValue);
	}
}
