/*
 * Builds per-edge figures for an edge between an annotation term node and a gene node in an
 * enrichment network. create looks up the network's NetworkData, requires complete statistics and
 * a known network type, and picks the term node according to that type. It then reads the term's
 * count from the primary data, the pair's cutoff from the network's RankingSource and the pair's
 * rank from the pivot data. The cutoff and rank are chosen by the edge's positive or negative
 * enrichment type. Any missing piece makes create return null rather than a partial object.
 */
package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.attributes.AttributeAccess;

import com.telvizo.labs.enviz.utils.EdgeNeighbors;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;

import com.telvizo.labs.enviz.visualization.ViewManagerApi;

public class EnrichmentEdgeInfo {

    private final CyNode termNode;
    private final CyNode geneNode;
    private final CyEdge edge;
    /**
     * primaryDataCount of the statistics at creation time.
     */
    private final int totalCount;
    /**
     * Result of count(termName) on the primary data.
     */
    private final int index;
    /**
     * Cutoff for the gene-term pair from the RankingSource, or -1 when none is stored.
     */
    private final int sourceCount;
    /**
     * Positive or negative rank of the gene-term pair in the pivot data, matching the edge's
     * enrichment type.
     */
    private final int targetCount;

    public static final EnrichmentEdgeInfo create(CyNetwork network, CyEdge edge) {
        NetworkData data = ViewManagerApi.defaultInstance.createTableData(network, edge);
        if (data == null) {
            return null;
        } else {
            EnrichmentStatistics statistics = data.getStatistics();
            if (!statistics.isComplete()) {
                return null;
            } else {
                CyNode termNode = null;
                NetworkType type = AttributeAccess.getNetworkType(network);
                if (type == null) {
                    return null;
                } else {
                    // For GO and pathway networks the edge must join a biological entity to a term
                    // of the matching kind, or create returns null; for generic networks the
                    // edge's source is taken as the term node.
                    switch (type) {
                        case ENRICHMENT_GO:
                            if (!EdgeNeighbors.isBioToGo(network, edge)) {
                                return null;
                            }

                            termNode = EdgeNeighbors.getGoNode(network, edge);
                            break;
                        case ENRICHMENT_PATHWAY:
                            if (!EdgeNeighbors.isBioToPathway(network, edge)) {
                                return null;
                            }

                            termNode = EdgeNeighbors.getPathwayNode(network, edge);
                            break;
                        case ENRICHMENT_GENERIC:
                            if (!EdgeNeighbors.isBioToAnnotation(network, edge)) {
                                return null;
                            }

                            termNode = edge.getSource();
                    }

                    CyNode geneNode = EdgeNeighbors.getBioEntityNode(network, edge);
                    String termName = AttributeAccess.getName(network, termNode);
                    String geneName = AttributeAccess.getName(network, geneNode);
                    // NOERROR makes an unrecognized edge type come back as null, which the check
                    // below turns into a null result rather than an exception.
                    EnrichmentType enrichmentType = AttributeAccess.getEdgeType(network, edge, ErrorMode.NOERROR);
                    if (termName == null || geneName == null || enrichmentType == null) {
                        return null;
                    }

                    int total = statistics.getPrimaryDataCount();
                    int termIndex = statistics.getPrimaryData().count(termName);
                    int source = getSource(network, data, geneName, termName, enrichmentType);
                    int target = countEnrichments(network, statistics, geneName, termName, enrichmentType);
                    return new EnrichmentEdgeInfo(edge, termNode, geneNode, total, termIndex, source, target);
                }
            }
        }
    }

    public EnrichmentEdgeInfo(CyEdge edge, CyNode termNode, CyNode geneNode, int totalCount, int index, int sourceCount, int targetCount) {
        this.edge = edge;
        this.termNode = termNode;
        this.geneNode = geneNode;
        this.totalCount = totalCount;
        this.index = index;
        this.sourceCount = sourceCount;
        this.targetCount = targetCount;
    }

    /**
     * The Integer result is unboxed into create's int; create never passes a null type, because it
     * has already returned null in that case.
     */
    private static Integer countEnrichments(CyNetwork network, EnrichmentStatistics statistics, String geneName, String termName, EnrichmentType type) {
        if (type == null) {
            return new Integer(-1);
        } else {
            int rank = 0;
            switch (type) {
                case POS_ENRICHMENT:
                    rank = statistics.getPivotData().getPosRank(geneName, termName);
                    break;
                case NEG_ENRICHMENT:
                    rank = statistics.getPivotData().getNegRank(geneName, termName);
                    break;
            }

            return rank;
        }
    }

    private static Integer getSource(CyNetwork network, NetworkData data, String geneName, String termName, EnrichmentType type) {
        RankingSource cutoffs = data.getCutoffs();
        Integer value = null;
        if (type == null) {
            return new Integer(-1);
        } else {
            switch (type) {
                case POS_ENRICHMENT:
                    value = cutoffs.getPositive(geneName, termName);
                    break;
                case NEG_ENRICHMENT:
                    value = cutoffs.getNegative(geneName, termName);
                    break;
            }

            // A pair with no stored cutoff becomes -1, so sourceCount is -1 rather than a null
            // that would fail when unboxed into create's int.
            if (value == null) {
                value = new Integer(-1);
            }

            return value;
        }
    }

    public final CyEdge getEdge() {
        return this.edge;
    }

    public final CyNode getTermNode() {
        return this.termNode;
    }

    public final CyNode getGeneNode() {
        return this.geneNode;
    }

    public final int getTotalCount() {
        return this.totalCount;
    }

    public final int getIndex() {
        return this.index;
    }

    public final int getSourceCount() {
        return this.sourceCount;
    }

    public final int getTargetCount() {
        return this.targetCount;
    }
}
