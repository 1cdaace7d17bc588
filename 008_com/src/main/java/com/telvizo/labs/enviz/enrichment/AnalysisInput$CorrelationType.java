package com.telvizo.labs.enviz.enrichment;

/**
 * Identifies the algorithm for creating the correlation values.
 */
public enum AnalysisInput$CorrelationType {
	/**
	 * name() and valueOf() use these exact spellings.
	 */
	Spearman, Pearson
}
