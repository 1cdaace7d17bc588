package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.utils.ProgressListener;
import com.telvizo.labs.enviz.utils.TaskAbortedException;

/**
 * Loads correlation and cutoff data, then answers positive and negative rank lookups by gene
 * symbol and pathway.
 */
public interface CorrelationStore {

    public void loadCorrelations (EnrichmentFile networkFiles, ProgressListener progressor) throws TaskAbortedException;
    
    public void loadCutoffs (EnrichmentFile networkFiles, ProgressListener progressor) throws TaskAbortedException;

    public int getPosRank (String geneSymbol, String pathway);

    public int getNegRank (String geneSymbol, String pathway);

    public void clear ();
}
