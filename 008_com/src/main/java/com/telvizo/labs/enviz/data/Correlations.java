/*
 * Loads a tab-separated correlation table and ranks each kept row's values, storing both values
 * and ranks keyed by row id and column header. The header row gives the column ids, and rows whose
 * first cell is not in enrichIds are skipped. For each kept row, buildRow sorts the cells
 * ascending. putRanks then records each column's position in that order as its raw rank, which
 * getRank turns around using maxRank. Subclasses reuse the protected table and header helpers to
 * build their own load.
 */
package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.utils.CopyHaltedException;

import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.utils.ProgressListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

/**
 * A sample/signal
 * 
 */
public class Correlations implements CorrelationSource {
    
    /**
     * Orders RankedValue objects by ascending value, with nulls first.
     */
    protected static final Comparator ROW_COMPARATOR = new RankedValueComparator ();
    
    /**
     * Set from the summary's column count; getRank subtracts raw ranks from it, and it stays 0 for
     * an empty file.
     */
    private int maxRank = 0;
    private DoubleKeyMap rankTable;
    private DoubleKeyMap valueTable;

    public Correlations () {
    }

    public Correlations (CountSummary summarizer, EnrichmentFile networkFiles, Set enrichIds, ProgressListener progressor) throws CopyHaltedException {
        loadCorrelations(summarizer, networkFiles, enrichIds, progressor);
    }
    
    private void loadCorrelations (CountSummary summarizer, EnrichmentFile networkFiles, Set enrichIds, ProgressListener progressor) throws CopyHaltedException {
        progressor.setStatusMessage("Importing correlation data...");
        CorrelationReader corReader = null;
        try {
            corReader = new CorrelationReader(this, networkFiles);
            // An empty file returns here with both tables empty.
            if (corReader.nextRow() == false) {
                initTables (summarizer);
                return;
            }
            setMaxRank (summarizer.getCols());
            initTables (summarizer);
            String[] primaryData = copyHeader(corReader);

            int count = 0;
            String[] row;
            while (corReader.nextRow()) {
                if (progressor.getTask().isCancelled()) {
                    throw new CopyHaltedException();
                }
                ++count;
                progressor.updateProgress(count);
                // Read genes from file.
                row = corReader.getRow();
                // A width mismatch is only logged; buildRow then uses the shorter of the two
                // widths.
                if (primaryData.length != row.length) System.err.println("TABLE WIDTH VARIED! primaryData: "+ primaryData.length +" CORR_TERMS: "+ row.length);
                String key = row[0];
                if (! enrichIds.contains(key)) continue;
                RankedValue[] ranked = buildRow(row, primaryData);
                putRanks(ranked, key);
            }
        } catch (IOException e) {
            MessageDialogs.showStatus("Correlations.readCorrelations() failed to read from one of the data files " + " Details: " + e.getMessage());
            return;
        } finally {
            if (corReader != null) {
                corReader.close();
            }

            // The tables stay null if reading failed before any row was checked.
            if (getValueTable() != null) System.err.println("Correlation Table has "+ (getValueTable().size()) +" DOUBLE items.");
            if (getRankTable() != null) System.err.println("Correlation Table has "+ (getRankTable().size()) +" items.");
        }
    }

    /**
     * The raw rank is the sorted index, starting at 1 because index 0 holds the placeholder. With
     * A=0.7, B=-0.2 and C=0.4 the order is placeholder, B, C, A, so B gets 1, C gets 2 and A gets
     * 3.
     */
    private void putRanks(RankedValue[] ranked, String key) {
        for (int rankedIdx = 1; rankedIdx < ranked.length; ++rankedIdx) {
            putRank(key, ranked[rankedIdx].getName(), rankedIdx);
        }
    }

    /**
     * Slot 0 is kept for a placeholder, so each data cell sits at its header column index before
     * sorting.
     */
    private RankedValue[] buildRow(String[] row, String[] primaryData) {
        // Read data starting with second column from file.
        final String key = row[0];
        final RankedValue[] ranked = new RankedValue [Math.min(row.length, primaryData.length)];
        DoubleKeyMap dataTable = getValueTable();
        for (int colIdx = 1; colIdx < row.length && colIdx < primaryData.length; ++colIdx) {
            final String value = row[colIdx];
            final String colId = primaryData[colIdx];

            // These four texts rank as 0.0 but are never put in the value table, so containsPair
            // stays false for them while a rank is still stored. Any other text goes to
            // Double.parseDouble, whose NumberFormatException is not caught in this method.
            if ("0".equals(value) || "-0.0".equals(value) || "Infinity".equals(value) || "NaN".equals(value)) {
                ranked[colIdx] = new RankedValue(this, colId, 0.0D);
                continue;
            }

            final Double score = Double.parseDouble(value);
            double INFINITY_POSITIVE = Double.POSITIVE_INFINITY;
            System.out.println(INFINITY_POSITIVE);

            dataTable.putEntry(key, colId, score);
            ranked[colIdx] = new RankedValue(this, colId, score);
        }

        // The placeholder at negative infinity sorts to index 0; Arrays.sort on objects is stable,
        // so even a tie keeps it first.
        ranked[0] = new RankedValue(this, "placeholder", Double.NEGATIVE_INFINITY);
        // Sort row to compute ranks.
        Arrays.sort(ranked, ROW_COMPARATOR);
        return ranked;
    }
    
    /**
     * Inverts the raw rank: with maxRank 5, raw rank 5 (the largest value) gives 0 and raw rank 1
     * gives 4. Returns null when the pair has no rank.
     */
    @Override public Integer getRank (final String key1, final String key2) {
        final Integer rank = (Integer) rankTable.get(key1, key2);
        if (rank == null) {
            return null;
        }
        // Invert the rank.
        return maxRank-rank.intValue();
    }
    
    @Override public Integer getRawRank (final String key1, final String key2) {
        return (Integer) rankTable.get(key1, key2);
    }
    
    @Override public Double getValue (final String key1, final String key2) {
        return (Double) valueTable.get(key1, key2);
    }
    
    @Override public boolean containsPair (String key1, String key2) {
        return valueTable.contains(key1, key2);
    }
    
    @Override public boolean containsKey (String key1) {
        return valueTable.contains(key1);
    }
    
    /**
     * Creates fresh tables from the summary's row and column counts, replacing any earlier ones;
     * this must run before any put.
     */
    protected final void initTables (final CountSummary summarizer) {
        rankTable = new PairMap(summarizer.getRows(), summarizer.getCols());
        valueTable = new PairMap(summarizer.getRows(), summarizer.getCols());
    }
    
    protected final void setMaxRank (int maxRank) {
        this.maxRank = maxRank;
    }

    protected final DoubleKeyMap getRankTable () {
        return rankTable;
    }

    protected final DoubleKeyMap getValueTable () {
        return valueTable;
    }

    protected final void putRank (String key1, String key2, int rank) {
        rankTable.putEntry(key1, key2, new Integer (rank));
    }
    
    /**
     * Copies the header and nulls cell 0, so the row-id column header is never used as a column id
     * and the reader's array is left unchanged.
     */
    protected final String[] copyHeader (CorrelationReader corReader) {
        // Read primaryData (first line from file).
        String[] primaryData = corReader.getRow();
        primaryData = Arrays.copyOf(primaryData, primaryData.length);
        primaryData[0] = null;
        return primaryData;
    }
}
