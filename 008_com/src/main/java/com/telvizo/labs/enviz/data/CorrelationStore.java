package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.utils.CopyHaltedException;

import com.telvizo.labs.enviz.utils.ProgressListener;

/**
 * Loads a positive and a negative table, then answers positive and negative rank lookups by gene
 * symbol and pathway.
 */
public interface CorrelationStore {

    public void loadPositive (EnrichmentFile networkFiles, ProgressListener progressor) throws CopyHaltedException;
    
    public void loadNegative (EnrichmentFile networkFiles, ProgressListener progressor) throws CopyHaltedException;

    public int getPosRank (String geneSymbol, String pathway);

    public int getNegRank (String geneSymbol, String pathway);

    public void clear ();
}
