package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.utils.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads the positive and the negative mHG threshold tables of an archive side by side, a line of
 * each at a time.
 */
class CutoffsReader {

    final CorrelationCutoffs owner;
    private final EnrichmentFile file;
    private final BufferedReader positive;
    private final BufferedReader negative;
    private String[] positiveTerms;
    private String[] negativeTerms;

    CutoffsReader(CorrelationCutoffs owner, EnrichmentFile file) throws IOException {
        this.owner = owner;
        this.file = file;
        this.positive = file.getReader(file.getDataFileName());
        try {
            this.negative = file.getReader(file.getLowerBFileName());
        } catch (IOException | RuntimeException e) {
            FileUtils.closeQuietly(positive, "Couldn't close the cutoffs file " + file.getDataFileName());
            throw e;
        }
    }

    /** Reads the next line of both tables; false at the end of either. */
    final boolean nextTerms() throws IOException {
        final String pos = positive.readLine();
        final String neg = negative.readLine();
        if (pos == null || neg == null)
            return false;
        positiveTerms = pos.split("\t");
        negativeTerms = neg.split("\t");
        return true;
    }

    final String[] getPositiveTerms() {
        return positiveTerms;
    }

    final String[] getNegativeTerms() {
        return negativeTerms;
    }

    final void close() {
        FileUtils.closeQuietly(positive, "Couldn't close the cutoffs file " + file.getDataFileName());
        FileUtils.closeQuietly(negative, "Couldn't close the cutoffs file " + file.getLowerBFileName());
    }
}
