package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.utils.CopyHaltedException;

import com.telvizo.labs.enviz.utils.ProgressListener;

/**
 * Enrichment scores per gene symbol and pathway for one network.
 */
public interface EnrichmentData {

    public Double getScore (String geneSymbol, String pathway);

    public Double getCutoffScore (String geneSymbol, String pathway);

    public int getPosCount ();

    public int getNegCount ();

    public RangeSummary getPathwayDetails ();

    public void addPathway (AttributeWriter attributeWriter);

    public void removePathway (AttributeWriter attributeWriter);

    public void setFilter (ValueConsumer consumer);

    /**
     * Loads stop by throwing CopyHaltedException, the only checked exception these signatures
     * allow.
     */
    public void loadCorrelationData (EnrichmentFile networkFiles, ProgressListener progressor) throws CopyHaltedException;

    public void loadCutoffData (EnrichmentFile networkFiles, ProgressListener progressor) throws CopyHaltedException;

    public double getThreshold ();

    public Double getNodeScore (String annotation);
    
}
