package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.utils.ProgressListener;
import com.telvizo.labs.enviz.utils.TaskAbortedException;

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
     * Loads stop by throwing TaskAbortedException, the only checked exception these signatures
     * allow.
     */
    public void loadCorrelationData (EnrichmentFile networkFiles, ProgressListener progressor) throws TaskAbortedException;

    public void loadCutoffData (EnrichmentFile networkFiles, ProgressListener progressor) throws TaskAbortedException;

    public double getThreshold ();

    public Double getNodeScore (String annotation);
    
}
