package com.telvizo.labs.enviz.enrichment;

import java.util.Comparator;

/**
 * Orders Integer indices by values[index], ascending. Every index must lie inside values.
 */
class CorrectedScoreComparator implements Comparator {
	final float[] values;
	final EnrichmentNetwork enrichmentNetwork;

	CorrectedScoreComparator(EnrichmentNetwork enrichmentNetwork, float[] values) {
		this.enrichmentNetwork = enrichmentNetwork;
		this.values = values;
	}

	public final int compareByValue(Integer score1, Integer score2) {
		// Float.compare puts NaN above every number and -0.0 below 0.0.
		return Float.compare(values[score1.intValue()],
				values[score2.intValue()]);
	}

	/**
	 * Compares two Integer indices by the values stored at those indices.
	 * 
	 * @param object1
	 * @param object2
	 * @return positive value if object1>object2, etc.
	 */
	@Override
	public final int compare(Object object1, Object object2) {
		return compareByValue((Integer) object1, (Integer) object2);
	}
}
