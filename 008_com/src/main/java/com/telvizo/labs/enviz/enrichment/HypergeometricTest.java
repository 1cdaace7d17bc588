package com.telvizo.labs.enviz.enrichment;

/**
 * The minimum-hypergeometric test of a ranked gene list against an annotation.
 */
final class HypergeometricTest {

    /** Relative slack when comparing tail probabilities, so equal values computed apart match. */
    private static final double EPSILON = 1e-12;

    private HypergeometricTest() {
    }

    /**
     * The mHG of a list of totalGenes genes, annotatedGenes of them annotated, whose first
     * logicArray.length ranks are marked 1 when annotated.
     */
    static MhgResult computeMhg(final int totalGenes, final int[] logicArray, final int annotatedGenes) {
        double best = 1.0;
        int bestN = 0, bestB = 0, b = 0;
        for (int n = 1; n <= logicArray.length; n++) {
            b += logicArray[n - 1];
            if (logicArray[n - 1] == 0)
                continue;
            final double tail = tail(totalGenes, annotatedGenes, n, b);
            if (tail < best) {
                best = tail;
                bestN = n;
                bestB = b;
            }
        }
        return new MhgResult(totalGenes, annotatedGenes, best, bestN, bestB);
    }

    /**
     * P(X >= b) for X hypergeometric: the number of annotated genes among n drawn from totalGenes,
     * annotatedGenes of which are annotated.
     */
    static double tail(final int totalGenes, final int annotatedGenes, final int n, final int b) {
        final int max = Math.min(n, annotatedGenes);
        if (b > max)
            return 0.0;
        double sum = 0.0;
        for (int k = b; k <= max; k++)
            sum += Math.exp(logChoose(annotatedGenes, k) + logChoose(totalGenes - annotatedGenes, n - k)
                    - logChoose(totalGenes, n));
        return Math.min(1.0, sum);
    }

    /**
     * The probability that a random ordering of annotatedGenes annotated genes among totalGenes
     * reaches a tail probability of at most threshold at some prefix within maxIndex: one minus the
     * chance of a path through the (prefix, annotated) grid that avoids every such point.
     */
    static double exactPValue(final int totalGenes, final int annotatedGenes, final int maxIndex, final double threshold) {
        final int limit = Math.min(maxIndex, totalGenes);
        final double bound = threshold * (1 + EPSILON);
        // reach[b]: probability of having b annotated genes in the prefix so far, never yet at or
        // under the threshold.
        double[] reach = new double[annotatedGenes + 1];
        reach[0] = 1.0;
        for (int n = 0; n < limit; n++) {
            final double[] next = new double[annotatedGenes + 1];
            for (int b = 0; b <= Math.min(n, annotatedGenes); b++) {
                if (reach[b] == 0)
                    continue;
                final double pAnnotated = (double) (annotatedGenes - b) / (totalGenes - n);
                if (b < annotatedGenes)
                    next[b + 1] += reach[b] * pAnnotated;
                next[b] += reach[b] * (1 - pAnnotated);
            }
            for (int b = 1; b <= Math.min(n + 1, annotatedGenes); b++)
                if (next[b] > 0 && tail(totalGenes, annotatedGenes, n + 1, b) <= bound)
                    next[b] = 0;
            reach = next;
        }
        double survive = 0;
        for (final double r : reach)
            survive += r;
        return Math.max(0.0, Math.min(1.0, 1.0 - survive));
    }

    private static double logChoose(final int n, final int k) {
        return logFactorial(n) - logFactorial(k) - logFactorial(n - k);
    }

    /** log(i!) by i, grown on demand; each entry is the one before plus log(i). */
    private static volatile double[] logFactorials = {0.0, 0.0};

    private static double logFactorial(final int n) {
        if (n < 2)
            return 0.0;
        double[] table = logFactorials;
        if (n >= table.length)
            table = growLogFactorials(n);
        return table[n];
    }

    private static synchronized double[] growLogFactorials(final int n) {
        final double[] table = logFactorials;
        if (n < table.length)
            return table;
        final double[] grown = java.util.Arrays.copyOf(table, Math.max(n + 1, 2 * table.length));
        for (int i = table.length; i < grown.length; i++)
            grown[i] = grown[i - 1] + Math.log(i);
        logFactorials = grown;
        return grown;
    }
}
