/*
 * Reads an analysis archive's positive and negative enrichment tables, keeps each score that is
 * positive and at least the cutoff, and answers lookups and visits over what was kept. Both loads
 * go through load, which fills the matching pair map and adds each kept score into nodeScores. An
 * annotation's cumulative enrichment therefore sums its positive and its negative scores. A read
 * or parse failure shows a status message and ends the load with CopyHaltedException, as does
 * cancelling the progress task. Rows read before that stay in the tables.
 */
package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.utils.CopyHaltedException;
import com.telvizo.labs.enviz.utils.FileUtils;
import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.utils.ProgressListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The enrichments of an analysis archive at or above a display cutoff: for each pivot and
 * annotation the positive and the negative enrichment score, and for each annotation the sum of
 * its scores (its cumulative enrichment).
 */
public class EnrichmentTable implements EnrichmentData {

    private final double cutoff;
    private final DoubleKeyMap positive = new PairMap();
    private final DoubleKeyMap negative = new PairMap();
    /**
     * Annotation to the running sum of its kept scores; the LinkedHashMap keeps annotations in the
     * order their first score was kept, which is the order visitNodeScores hands them out.
     */
    private final Map nodeScores = new LinkedHashMap();
    private final RangeSummary details = new RangeSummary();

    public EnrichmentTable(final double cutoff) {
        this.cutoff = cutoff;
    }

    /**
     * The annotation name of each column of the header row; column 0 labels the pivots and gets
     * null.
     */
    protected String[] readHeader(final String[] headerCells) throws IOException {
        // A file with no lines at all reaches here as null; load catches this IOException and
        // turns it into a status message and CopyHaltedException.
        if (headerCells == null) throw new IOException("The enrichments table doesn't have a header line with the annotation names!");
        final String[] names = headerCells.clone();
        // Cell 0 is the pivot column's label, not an annotation; load starts its columns at 1 and
        // never reads it.
        names[0] = null;
        return names;
    }

    @Override
    public void loadPositiveEnrichments(EnrichmentFile networkFiles, ProgressListener progressor) throws CopyHaltedException {
        load(networkFiles, networkFiles.getPosEnrichmentsFileName(), positive, progressor);
    }

    @Override
    public void loadNegativeEnrichments(EnrichmentFile networkFiles, ProgressListener progressor) throws CopyHaltedException {
        load(networkFiles, networkFiles.getNegEnrichmentsFileName(), negative, progressor);
    }

    private void load(EnrichmentFile file, String name, DoubleKeyMap table, ProgressListener progressor) throws CopyHaltedException {
        BufferedReader reader = null;
        try {
            reader = file.getReader(name);
            final String header = reader.readLine();
            final String[] annotations = readHeader(header == null ? null : header.split("\t"));
            int count = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                // Cancellation is checked before each data row, so a cancel stops the load within
                // one row.
                if (progressor.getTask().isCancelled()) throw new CopyHaltedException();
                progressor.updateProgress(++count);
                final String[] cells = line.split("\t");
                // Cells beyond the header's width are ignored, and a short row just fills fewer
                // columns.
                for (int i = 1; i < cells.length && i < annotations.length; i++) {
                    // A cell that is not a number throws NumberFormatException, caught below like
                    // an I/O failure.
                    final double score = Double.parseDouble(cells[i]);
                    // With cutoff 2.0, scores 0, -1 and 1.5 are skipped and 3.0 is kept; zero and
                    // negative scores are dropped even when the cutoff is at or below zero.
                    if (score <= 0 || score < cutoff) continue;
                    table.putEntry(cells[0], annotations[i], Double.valueOf(score));
                    final Double sum = (Double) nodeScores.get(annotations[i]);
                    // The sum spans both loads: an annotation kept at 3.0 in the positive table
                    // and at 2.5 in the negative table ends at 5.5.
                    nodeScores.put(annotations[i], Double.valueOf(sum == null ? score : sum.doubleValue() + score));
                }
            }
        } catch (IOException | NumberFormatException e) {
            MessageDialogs.showStatus("We couldn't read the enrichments '" + name + "'. Details: " + e.getMessage());
            throw new CopyHaltedException();
        } finally {
            // Runs whether the read finished, failed or was halted, so the reader is released on
            // every path.
            FileUtils.closeQuietly(reader, "We couldn't close the enrichments '" + name + "'.");
        }
    }

    /** The annotations with at least one enrichment kept. */
    protected final java.util.Set getAnnotationNames() {
        // A live key-set view of nodeScores, so it grows with later loads; it is final so
        // subclasses such as GoEnrichments read but don't replace it.
        return nodeScores.keySet();
    }

    @Override
    public Double getPositiveScore(String pivot, String annotation) {
        return (Double) positive.get(pivot, annotation);
    }

    @Override
    public Double getNegativeScore(String pivot, String annotation) {
        return (Double) negative.get(pivot, annotation);
    }

    @Override
    public int getPosCount() {
        return positive.size();
    }

    @Override
    public int getNegCount() {
        return negative.size();
    }

    @Override
    public RangeSummary getPathwayDetails() {
        return details;
    }

    /** Visits each positive enrichment (pivot, annotation, score). */
    @Override
    public void visitPositive(AttributeWriter attributeWriter) {
        positive.visitEntries(attributeWriter);
    }

    /** Visits each negative enrichment (pivot, annotation, score). */
    @Override
    public void visitNegative(AttributeWriter attributeWriter) {
        negative.visitEntries(attributeWriter);
    }

    /** Hands each annotation's cumulative enrichment to the consumer. */
    @Override
    public void visitNodeScores(ValueConsumer consumer) {
        for (Object e : nodeScores.entrySet()) {
            final Map.Entry entry = (Map.Entry) e;
            consumer.accept((String) entry.getKey(), (Double) entry.getValue());
        }
    }

    @Override
    public double getThreshold() {
        // The cutoff given at construction, used by load as the lowest score kept.
        return cutoff;
    }

    @Override
    public Double getNodeScore(String annotation) {
        return (Double) nodeScores.get(annotation);
    }
}
