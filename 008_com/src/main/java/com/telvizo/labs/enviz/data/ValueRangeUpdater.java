/*
 * Widens the upper min and max of a shared RangeSummary with each accepted value. The pathway name
 * is ignored.
 */
package com.telvizo.labs.enviz.data;

class ValueRangeUpdater implements ValueConsumer {
	final RangeSummary ranges;

	ValueRangeUpdater(RangeSummary ranges) {
		this.ranges = ranges;
	}

	@Override
	public final void accept(String pathwayName, Double value) {
		ranges.setMaxUpperValue(Math.max(ranges.getMaxUpperValue(), value));
		ranges.setMinUpperValue(Math.min(ranges.getMinUpperValue(), value));
	}
}
