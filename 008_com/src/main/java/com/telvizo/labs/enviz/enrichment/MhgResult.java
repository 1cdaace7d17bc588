package com.telvizo.labs.enviz.enrichment;

/**
 * The minimum-hypergeometric (mHG) result of one ranked list: the smallest hypergeometric tail
 * probability over the list's prefixes, the prefix length n and the annotated count b where it is
 * reached, and the p-value of that minimum once corrected for having taken it.
 */
class MhgResult {

    /** The mHG statistic: the smallest tail probability. */
    double pValue;
    double correctedPValue;
    int n;
    int b;
    private final int totalGenes;
    private final int annotatedGenes;

    MhgResult(final int totalGenes, final int annotatedGenes, final double pValue, final int n, final int b) {
        this.totalGenes = totalGenes;
        this.annotatedGenes = annotatedGenes;
        this.pValue = pValue;
        this.n = n;
        this.b = b;
        this.correctedPValue = pValue;
    }

    /**
     * Sets correctedPValue to the exact probability that a random ranking has an mHG statistic at
     * most pValue within its first maxIndex positions.
     */
    final void computeExactPValue(final int maxIndex) {
        correctedPValue = HypergeometricTest.exactPValue(totalGenes, annotatedGenes, maxIndex, pValue);
    }
}
