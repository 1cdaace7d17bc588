/*
 * Per-network bundle of category, source, enrichment data, cutoffs, correlations and statistics,
 * each read through one getter.
 */
package com.telvizo.labs.enviz.data;

public interface NetworkData {

    /**
     * @return Pathway, GO, or Generic annotation
     */
    public AnnotationCategory getCategory ();

    public EnrichmentFile getSource ();

    public EnrichmentData getData ();

    public RankingSource getCutoffs ();

    public CorrelationSource getCorrelations ();

    public EnrichmentStatistics getStatistics ();
}
