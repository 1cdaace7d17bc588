/*
 * Loads the positive and negative lower b tables into two pivot-by-annotation maps and answers
 * per-pair lookups, with -1 for a pair the tables lack.
 */
package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.utils.CopyHaltedException;
import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.utils.ProgressListener;

import java.io.IOException;

/**
 * The mHG lower b counts of an archive: for each pivot and annotation, the annotated genes within
 * the pivot's mHG threshold, on the positive and on the negative side.
 */
class BStatistics implements CorrelationStore {

    /**
     * Passed as size hints to each PairMap that clear creates.
     */
    private final int pivotCount;
    private final int annotationCount;
    /**
     * Not final, since clear swaps in new maps.
     */
    private DoubleKeyMap positive;
    private DoubleKeyMap negative;

    BStatistics(int pivotCount, int annotationCount) {
        this.pivotCount = pivotCount;
        this.annotationCount = annotationCount;
        // Creates both maps, so lookups work before anything is loaded.
        clear();
    }

    /** Reads the positive lower b table. */
    @Override
    public final void loadPositive(EnrichmentFile networkFiles, ProgressListener progressor) throws CopyHaltedException {
        load(new TabLineReader(this, networkFiles, networkFiles.getLowerBPosFileName()), positive, progressor);
    }

    /** Reads the negative lower b table. */
    @Override
    public final void loadNegative(EnrichmentFile networkFiles, ProgressListener progressor) throws CopyHaltedException {
        load(new TabLineReader(this, networkFiles, networkFiles.getLowerBNegFileName()), negative, progressor);
    }

    /**
     * The first line is the header, whose cells from index 1 on name the annotations; each later
     * row holds a pivot in cell 0 and integer counts. Header "x\tA\tB" with row "p\t3\t5" gives
     * (p,A)=3 and (p,B)=5. Cells beyond the header are ignored, and a short row leaves its missing
     * pairs at -1. An empty table loads nothing. load does not clear the map first.
     */
    private void load(TabLineReader reader, DoubleKeyMap table, ProgressListener progressor) throws CopyHaltedException {
        try {
            if (!reader.advance())
                return;
            final String[] annotations = reader.getFields();
            int count = 0;
            while (reader.advance()) {
                // Cancellation is checked once per data row, and progress counts data rows, so the
                // header is not counted.
                if (progressor.getTask().isCancelled())
                    throw new CopyHaltedException();
                progressor.updateProgress(++count);
                final String[] row = reader.getFields();
                for (int i = 1; i < row.length && i < annotations.length; i++)
                    table.putEntry(row[0], annotations[i], Integer.valueOf(row[i].trim()));
            }
        } catch (IOException | NumberFormatException e) {
            // A read error or a cell that is not an integer, including an empty one, shows a
            // status message and halts the load.
            MessageDialogs.showStatus("We couldn't read the table '" + reader.getName() + "'. Details: " + e.getMessage());
            throw new CopyHaltedException();
        } finally {
            // Closes the reader on every path, including the early return on an empty table.
            reader.close();
        }
    }

    private static int valueOf(DoubleKeyMap table, String pivot, String annotation) {
        final Integer b = (Integer) table.get(pivot, annotation);
        // A pair absent from the table reads as -1.
        return b == null ? -1 : b.intValue();
    }

    @Override
    public final int getPosRank(String pivot, String annotation) {
        return valueOf(positive, pivot, annotation);
    }

    @Override
    public final int getNegRank(String pivot, String annotation) {
        return valueOf(negative, pivot, annotation);
    }

    @Override
    public final void clear() {
        // Replaces both maps, dropping everything loaded on either side.
        positive = new PairMap(pivotCount, annotationCount);
        negative = new PairMap(pivotCount, annotationCount);
    }
}
