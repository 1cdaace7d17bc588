/*
 * Correlations variant that keeps only the pathway columns linked to given cross-reference ids.
 * The pathway set is built first from PathwayDataSource's map for the chosen pathway type. The
 * correlation file is then read as in Correlations. Every column of each kept row is ranked, but
 * values and ranks are stored only for columns in that set. Rows whose first cell is not in
 * enrichIds are skipped.
 */
package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.utils.CopyHaltedException;

import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.utils.ProgressListener;
import com.telvizo.labs.enviz.visualization.pathway.PathwayDataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResultSetLinker extends Correlations {
    
    /**
     * Uses the implicit no-argument Correlations constructor, so the tables exist only after
     * loadFiltered runs initTables.
     */
    public ResultSetLinker (CountSummary summarizer, EnrichmentFile networkFiles, Set xrefIds, Set enrichIds, String pathwayType, ProgressListener progressor) throws CopyHaltedException {
        loadFiltered(summarizer, networkFiles, xrefIds, enrichIds, pathwayType, progressor);
    }
    
    private void loadFiltered (CountSummary summarizer, EnrichmentFile networkFiles, Set xrefIds, Set enrichIds, String pathwayType, ProgressListener progressor) throws CopyHaltedException {

        progressor.setStatusMessage("Importing correlation data...");
        // Built before the reader opens, so the set stays fixed for the whole load.
        Set pathways = collectPathwayIds(xrefIds, pathwayType);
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
                // Only logged; buildRankedRow uses the shorter width.
                if (primaryData.length != row.length) System.err.println("TABLE WIDTH VARIED! primaryData: "+ primaryData.length +" CORR_TERMS: "+ row.length);
                String key = row[0];
                if (! enrichIds.contains(key)) continue;
                RankedValue[] ranked = buildRankedRow(row, primaryData, pathways);
                // Store ranks.
                addRanks(ranked, key, pathways);
            }
        } catch (IOException e) {
            MessageDialogs.showStatus("Correlations.readCorrelations() failed to read from one of the data files " + " Details: " + e.getMessage());
            // A read failure is reported but not turned into CopyHaltedException, so the rows
            // read so far stay loaded.
            return;
        } finally {
            if (corReader != null) {
                corReader.close();
            }

            if (getValueTable() != null) System.err.println("Correlation Table has "+ (getValueTable().size()) +" DOUBLE items.");
            if (getRankTable() != null) System.err.println("Correlation Table has "+ (getRankTable().size()) +" items.");
        }
    }

    /**
     * Ranks come from positions among all columns, not only pathway ones. With A=0.2, B=0.9, C=0.5
     * and pathways {B}, the order is placeholder, A, C, B, so B is stored with raw rank 3 and A
     * and C store nothing.
     */
    private void addRanks(RankedValue[] ranked, String key, Set pathways) {
        for (int rankedIdx = 1; rankedIdx < ranked.length; ++rankedIdx) {
            String pathway = ranked[rankedIdx].getName();
            if (pathways.contains(pathway)) {
                putRank(key, pathway, rankedIdx);
            }
        }
    }

    private RankedValue[] buildRankedRow(String[] row, String[] primaryData, Set pathways) {
        // Read data starting with second column from file.
        final String key = row[0];
        final RankedValue[] ranked = new RankedValue [Math.min(row.length, primaryData.length)];
        DoubleKeyMap dataTable = getValueTable();
        for (int colIdx = 1; colIdx < row.length && colIdx < primaryData.length; ++colIdx) {
            final String value = row[colIdx];
            final String pathway = primaryData[colIdx];

            // These four texts rank as 0.0 and are not stored as values, even for linked pathways.
            if ("0".equals(value) || "-0.0".equals(value) || "Infinity".equals(value) || "NaN".equals(value)) {
                ranked[colIdx] = new RankedValue(this, pathway, 0.0D);
                continue;
            }

            // Non-numeric text throws NumberFormatException here, and the catch below does not
            // handle it.
            final Double score = Double.parseDouble(value);
            if (pathways.contains(pathway)) {
                dataTable.putEntry(key, pathway, score);
            }
            ranked[colIdx] = new RankedValue(this, pathway, score);
        }

        // The negative-infinity placeholder sorts to index 0, which keeps real cells at ranks 1
        // and up.
        ranked[0] = new RankedValue(this, "placeholder", Double.NEGATIVE_INFINITY);
        // Sort row to compute ranks.
        Arrays.sort(ranked, ROW_COMPARATOR);
        return ranked;
    }
    
    /**
     * Union of the pathway lists mapped from each xref id; ids with no entry add nothing, and
     * duplicates collapse in the HashSet. Entries are later compared as they are with the raw
     * header cells.
     */
    private Set collectPathwayIds (Set xrefIds, String pathwayType) {
        final Set pathways = new HashSet ();
        final Map pathwayMap = PathwayDataSource.DEFAULT.getPathwayMap (pathwayType);
        for (Object id : xrefIds) {
            List idPaths = (List) pathwayMap.get(id);
            if (idPaths != null) {
                pathways.addAll(idPaths);
            }
        }
        return pathways;
    }
}
