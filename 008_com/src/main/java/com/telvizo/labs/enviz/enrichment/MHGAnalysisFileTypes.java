package com.telvizo.labs.enviz.enrichment;

/**
 * The tables of an analysis results archive.
 */
public enum MHGAnalysisFileTypes {
	POSITIVE_ENRICHMENT, NEGATIVE_ENRICHMENT, CORRELATION, POSITIVE_THRESHOLDS, NEGATIVE_THRESHOLDS,
	POSITIVE_LOWER_B, NEGATIVE_LOWER_B, ANNOTATION_SIZES, ANALYSIS_STATISTICS
}
