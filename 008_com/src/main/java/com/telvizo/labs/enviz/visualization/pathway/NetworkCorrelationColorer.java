/*
 * Writes correlation and gene-set membership attributes onto an enrichment network's nodes for one
 * pivot term. For each node it looks for a correlation with the pivot in this order: by xref id
 * when the node's datasource is a known DataSourceType, then by node name, then by the raw "name"
 * column. Nodes with no match are left untouched. A matched node gets a Correlation value and, for
 * a positive or negative enrichment type, an InGeneset flag from comparing its rank with the
 * cutoff stored for the network's WP_ID.
 */
package com.telvizo.labs.enviz.visualization.pathway;

import java.util.List;

import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;

import com.telvizo.labs.enviz.attributes.AttributeAccess;
import com.telvizo.labs.enviz.attributes.AttributeWriter;
import com.telvizo.labs.enviz.data.CorrelationSource;
import com.telvizo.labs.enviz.data.EnrichmentType;
import com.telvizo.labs.enviz.data.RankingSource;

public class NetworkCorrelationColorer {

	private final CorrelationSource correlations;
	private final RankingSource rankingSource;

	public NetworkCorrelationColorer(RankingSource rankingSource, CorrelationSource correlationSource) {
		this.rankingSource = rankingSource;
		this.correlations = correlationSource;
	}

	public final void colorNetworkByCorrelation(final CyNetwork enrichmentNet, final String pivotTerm,
			final EnrichmentType correlationType) {
		System.out.println("Called ColorNetworkByCorrelation for pivotTerm: " + pivotTerm);
		if (!correlations.containsKey(pivotTerm)) {
			return;
		}

		// No enrichment net? nothing to do
		if (enrichmentNet == null) {
			return;
		}

		final String wpId;
		{
			final String nameAttr = "WP_ID";
			// WP_ID is read once from the network's own row, because the network is passed as the
			// row owner. The same value is used for every node.
			wpId = AttributeWriter.getValue(enrichmentNet, enrichmentNet, nameAttr, String.class);
		}

		final List<CyNode> nodeList = enrichmentNet.getNodeList();
		for (final CyNode node : nodeList) {
			// grab the node's name and xref (ensures we grab their respective correlations)
			final String nodeNameName = AttributeAccess.getName(enrichmentNet, node);
			String xrefSource = AttributeWriter.getValue(enrichmentNet, node, "XrefDatasource", String.class);
			// A missing or unlisted XrefDatasource gives null here, which skips the xref-id match.
			DataSourceType dataSource = (DataSourceType) DataSourceType.getByLabel().get(xrefSource);

			final String nodeXrefId;
			if (dataSource != null) {
				nodeXrefId = AttributeWriter.getValue(enrichmentNet, node, "XrefId", String.class);
			} else {
				// unknown 'XrefDatasource': fall back to the node's names
				nodeXrefId = null;
			}
			String foundId = null;
			Double corr = null;
			if (nodeXrefId != null && correlations.containsPair(pivotTerm, nodeXrefId)) {
				foundId = nodeXrefId;
			} else if (correlations.containsPair(pivotTerm, nodeNameName)) {
				foundId = nodeNameName;
			} else {
				// compare pivot name to alternate node names?
				boolean hasNameAtt = AttributeWriter.hasValue(enrichmentNet, node, "name");
				if (hasNameAtt) {
					final String nameAtt = AttributeWriter.getValue(enrichmentNet, node, "name", String.class);
					if (correlations.containsPair(pivotTerm, nameAtt)) {
						foundId = nameAtt;
					}
				}
			}

			// check for a lack of a correlation. If so, continue on to the next node.
			if (foundId == null) {
				continue;
			}

			corr = correlations.getValue(pivotTerm, foundId);
			if (corr != null) {
				AttributeWriter.setValue(enrichmentNet, node, "Correlation", corr);
			} else {
				// A pair that is found but has no value clears any Correlation already stored on
				// the node.
				AttributeWriter.clearValue(enrichmentNet, node, "Correlation");
			}

			if (correlationType == null) {
				continue;
			}

			switch (correlationType) {
				case POS_ENRICHMENT: {
					final int bColor;
					// Yields 1 when the node's rank is below the positive cutoff. For example,
					// rank 3 against cutoff 10 gives 1, and rank 10 gives 0.
					bColor = (correlations.getRank(pivotTerm, foundId)
							.compareTo(rankingSource.getPositive(pivotTerm, wpId)) < 0) ? 1 : 0;
					AttributeWriter.setValue(enrichmentNet, node, "InGeneset", bColor);
					break;
				}
				case NEG_ENRICHMENT: {
					final int bColor;
					// Uses getRawRank instead of getRank, and marks -1 when the node's raw rank is
					// below the negative cutoff.
					bColor = (correlations.getRawRank(pivotTerm, foundId)
							.compareTo(rankingSource.getNegative(pivotTerm, wpId)) < 0) ? -1 : 0;
					AttributeWriter.setValue(enrichmentNet, node, "InGeneset", bColor);
					break;
				}
			}
		}
	}
}
