/*
 * Positive and negative enrichment scores by gene and pathway. The two load methods fill them from
 * an EnrichmentFile with progress reporting. They are then read by lookup or by count, or by
 * visiting entries with an AttributeWriter or ValueConsumer.
 */
package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.utils.CopyHaltedException;

import com.telvizo.labs.enviz.utils.ProgressListener;

public interface EnrichmentData {

    /**
     * Scores are boxed Double, which leaves room for null on a pair with no score.
     */
    public Double getPositiveScore (String geneSymbol, String pathway);

    public Double getNegativeScore (String geneSymbol, String pathway);

    public int getPosCount ();

    public int getNegCount ();

    public RangeSummary getPathwayDetails ();

    public void visitPositive (AttributeWriter attributeWriter);

    public void visitNegative (AttributeWriter attributeWriter);

    public void visitNodeScores (ValueConsumer consumer);

    /**
     * Loads stop by throwing CopyHaltedException, the only checked exception these signatures
     * allow.
     */
    public void loadPositiveEnrichments (EnrichmentFile networkFiles, ProgressListener progressor) throws CopyHaltedException;

    public void loadNegativeEnrichments (EnrichmentFile networkFiles, ProgressListener progressor) throws CopyHaltedException;

    public double getThreshold ();

    public Double getNodeScore (String annotation);
    
}
