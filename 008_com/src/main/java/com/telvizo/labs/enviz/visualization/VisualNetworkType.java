/*
 * Six network kinds, each carrying a label that toString returns in place of the constant name, so
 * ENVIZ_GO_PIVOT prints as "ENVizGOPivot".
 */
package com.telvizo.labs.enviz.visualization;

public enum VisualNetworkType {
    ENVIZ_PATHWAY_ENRICHMENT("ENVizPathwayEnrichment"),
    ENVIZ_PATHWAY("ENVizPathway"),
    ENVIZ_GO_ENRICHMENT("ENVizGOEnrichment"),
    ENVIZ_GO_SUMMARY("ENVizGOSummary"),
    ENVIZ_GO_PIVOT("ENVizGOPivot"),
    ENVIZ_GENERIC_ENRICHMENT("ENVizGenericEnrichment");

    /**
     * Only the constructor assigns this field.
     */
    private String label;

    private VisualNetworkType(final String label) {
        this.label = label;
    }

    @Override
    public final String toString() {
        return label;
    }
}
