package com.telvizo.labs.enviz.visualization.go;

/**
 * How we handle Gene-Related Synonyms (e.g., when searching with Gene Symbols to find GO Terms associated with Gene Ids)
 */
public enum SynonymMode {
    /**
     * INCLUDE_SYNONYMS makes GeneSymbolMapper also map every synonym to its gene id.
     */
    INCLUDE_SYNONYMS,
    NO_SYNONYMS;
}
