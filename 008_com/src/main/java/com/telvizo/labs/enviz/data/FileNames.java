/*
 * Nine constants naming correlation, enrichment, cutoff, statistics and bound data sources.
 */
package com.telvizo.labs.enviz.data;

public enum FileNames {
    
    CORRELATION, 
    ENRICHMENT_POS, 
    ENRICHMENT_NEG, 
    CORRELATION_CUTOFFS_POS, 
    CORRELATION_CUTOFFS_NEG, 
    ANALYSIS_STATISTICS, 
    LOWER_B_POS, 
    LOWER_B_NEG, 
    UPPER_B,
}
