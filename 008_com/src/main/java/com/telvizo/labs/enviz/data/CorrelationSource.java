/*
 * Lookups of a rank, raw rank or double value by gene symbol and exemplar, plus checks for a
 * stored pair or gene.
 */
package com.telvizo.labs.enviz.data;

/**
 * Combine functionality required to compute an expression profiles rank.
 * 
 */
public interface CorrelationSource {

    public Integer getRank (String geneSymbol, String exemplar);
    
    public Integer getRawRank(String geneSymbol, String exemplar);
    
    public Double getValue (String geneSymbol, String exemplar);
    
    public boolean containsPair (String geneSymbol, String exemplar);
    
    public boolean containsKey (String geneSymbol);
}
