/*
 * Loads integer positive and negative cutoffs for each gene and pathway from a cutoffs source,
 * then answers lookups through RankingSource. The constructor runs the whole load. The first
 * reader step gives the header of pathway names, and each later step gives one gene's positive and
 * negative cells. Only genes in the given id set are stored. The two tables are created only once
 * a header has been read, so both getters return null when the source was empty. Cancellation,
 * read failures and non-integer cells all end the load with CopyHaltedException.
 */
package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.utils.CopyHaltedException;

import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.utils.ProgressListener;
import com.telvizo.labs.enviz.visualization.pathway.PathwayLabels;

import java.io.IOException;
import java.util.Set;

public class CorrelationCutoffs implements RankingSource {
    
    /**
     * Cutoff tables keyed by gene, then by stripped pathway name; they stay null until a header
     * has been read.
     */
    private DoubleKeyMap posCutoffs;
    private DoubleKeyMap negCutoffs;
    
    public CorrelationCutoffs (CountSummary summarizer, Set subIds, EnrichmentFile networkFiles, ProgressListener progressor) throws CopyHaltedException {
        loadCutoffs(summarizer, subIds, networkFiles, progressor);
    }
    
    private void loadCutoffs (CountSummary summarizer, Set subIds, EnrichmentFile networkFiles, ProgressListener progressor) throws CopyHaltedException {
        progressor.setStatusMessage("Importing cutoff data...");
        CutoffsReader cutoffsFileReader = null;
        try {
            cutoffsFileReader = new CutoffsReader(this, networkFiles);
            if (cutoffsFileReader.nextTerms() == false) return;
            String[] pathways = getAnnotationNames(cutoffsFileReader);     
            initTables(summarizer);

            int count = 0;
            while (cutoffsFileReader.nextTerms()) {
                // Checked once per row, so a cancel stops the load before the next row is stored.
                if (progressor.getTask().isCancelled()) throw new CopyHaltedException();
                ++count;
                progressor.updateProgress(count);
                // The gene id is taken from the first cell of the negative row.
                String gene = cutoffsFileReader.getNegativeTerms()[0];
                // Rows for genes outside subIds still count toward progress but store nothing.
                if (! subIds.contains(gene)) continue;
                fillRow(gene, cutoffsFileReader, pathways);
            }
        } catch (IOException e) {
            // Read failures are reported to the user, then turned into CopyHaltedException.
            MessageDialogs.showStatus("CorrelationParser failed to read from one of the data files  Details: " + e.getMessage());
            throw new CopyHaltedException ();
        } catch (NumberFormatException e) {
            MessageDialogs.showStatus("CorrelationParser failed to read from one of the data files. \nAre you attempting to read an old, incompatible cutoff file containing floating point number in it?\nDetails: " + e.getMessage());
            throw new CopyHaltedException ();
        } finally {
            if (cutoffsFileReader != null) {
                cutoffsFileReader.close();
            }
            // Logs the combined entry count only when both tables were created, which happens once
            // a header has been read.
            if (posCutoffs != null && negCutoffs != null) {
                System.err.println("Correlation Cutoff Tables have "+ ((posCutoffs.size()+negCutoffs.size())) +" items.");
            }
        }
    }
    
    private void initTables(final CountSummary summarizer) {
        posCutoffs = new PairMap(summarizer.getRows(), summarizer.getCols());
        negCutoffs = new PairMap(summarizer.getRows(), summarizer.getCols());
    }
    
    /**
     * Builds the column-to-pathway array from the header. Cell 0 is the gene column and becomes
     * null; every other cell goes through PathwayLabels.stripPathwayId. Positive and negative
     * headers must have the same width, or an IOException halts the load.
     */
    private String[] getAnnotationNames(final CutoffsReader cutoffsReader) throws IOException {
        String[] posCutoffTerms = cutoffsReader.getPositiveTerms();
        String[] negCutoffTerms = cutoffsReader.getNegativeTerms();
        if (posCutoffTerms.length != negCutoffTerms.length) throw new IOException("CorrelationCuttofs.readAnnotationNames: The posCutoffTerms is not the same length as negCutoffTerms! pos_terms: "+ posCutoffTerms.length +" Neg terms: "+ negCutoffTerms.length);
        String[] pathways = new String[posCutoffTerms.length];
        pathways[0] = null;
        for (int annotIdx=1; annotIdx<posCutoffTerms.length; ++annotIdx) {
            pathways[annotIdx] = PathwayLabels.stripPathwayId (posCutoffTerms[annotIdx]);
        }
        return pathways;
    }
    
    /**
     * Stores one gene's cutoffs column by column, starting at 1 to skip the gene cell. Both rows
     * must match the header width, so a 5-cell row under a 6-cell header throws IOException. Each
     * column stores the parsed negative and positive cells under the header's pathway name.
     */
    private void fillRow (final String gene, final CutoffsReader cutoffsReader, final String[] pathways) throws IOException {
        final String[] posCutoffTermStrings = cutoffsReader.getPositiveTerms();
        final String[] negCutoffTermStrings = cutoffsReader.getNegativeTerms();
        if (pathways.length != negCutoffTermStrings.length) throw new IOException("CorrelationCutoffsImpl.fillInCutoffRow(): pathways length: "+ pathways.length +" different from negative cutoff terms: "+ negCutoffTermStrings.length);
        if (pathways.length != posCutoffTermStrings.length) throw new IOException("CorrelationCutoffsImpl.fillInCutoffRow(): pathways length: "+ pathways.length +" different from positive cutoff terms: "+ posCutoffTermStrings.length);
        for (int annotIdx=1; annotIdx<posCutoffTermStrings.length; ++annotIdx) {
            String pathway = pathways[annotIdx];
            String posTermString = posCutoffTermStrings[annotIdx];
            storeCutoff(gene, pathway, Integer.parseInt(negCutoffTermStrings[annotIdx]), Integer.parseInt(posTermString));
        }
    }
    
    /**
     * Returns null before a header was loaded and for any gene/pathway pair that was not stored.
     */
    @Override
    public final Integer getPositive(String gene, String pathway) {
        if (this.posCutoffs == null) return null;
        return (Integer) this.posCutoffs.get(gene, pathway);
    }
    
    @Override
    public final Integer getNegative(String gene, String pathway) {
        if (this.negCutoffs == null) return null;
        return (Integer) this.negCutoffs.get(gene, pathway);
    }
    
    private void storeCutoff (String gene, String pathway, int negCutoff, int posCutoff) {
        negCutoffs.putEntry(gene, pathway, new Integer (negCutoff));
        posCutoffs.putEntry(gene, pathway, new Integer (posCutoff));
    }
}
