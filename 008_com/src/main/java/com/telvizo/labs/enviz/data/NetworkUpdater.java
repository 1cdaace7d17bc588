/*
 * Holds a network, its source file and the enrichment, ranking, correlation and statistics objects
 * passed to the constructor. Its NetworkData getters hand each one back unchanged. Only
 * getCategory does any work: it asks the source file for its value type and turns an IOException
 * into an illegal-state error through MiscUtils.
 */
package com.telvizo.labs.enviz.data;

import com.telvizo.labs.lsiutils.MiscUtils;

import java.io.IOException;

import org.cytoscape.model.CyNetwork;

public class NetworkUpdater implements NetworkData {
	private final CyNetwork network;
	private final EnrichmentFile file;
	private final EnrichmentData enrichmentData;
	private final RankingSource rankingSource;
	private final CorrelationSource correlationSource;
	private final EnrichmentStatistics statistics;

	public NetworkUpdater(CyNetwork network, EnrichmentFile file,
			EnrichmentData enrichmentData, RankingSource rankingSource,
			CorrelationSource correlationSource, EnrichmentStatistics statistics) {
		this.network = network;
		this.file = file;
		this.enrichmentData = enrichmentData;
		this.rankingSource = rankingSource;
		this.correlationSource = correlationSource;
		this.statistics = statistics;
	}

	@Override
	public final AnnotationCategory getCategory() {
		try {
			return file.getValueType();
		} catch (IOException e) {
			MiscUtils.throwIllegalStateException("Determining the VA type got an error. Details: "
					+ e.getMessage());
		}
		// This null is returned only if the MiscUtils helper returns without throwing.
		return null;
	}

	@Override
	public final EnrichmentFile getSource() {
		return file;
	}

	@Override
	public final EnrichmentData getData() {
		return enrichmentData;
	}

	@Override
	public final RankingSource getCutoffs() {
		return rankingSource;
	}

	@Override
	public final CorrelationSource getCorrelations() {
		return correlationSource;
	}

	@Override
	public final EnrichmentStatistics getStatistics() {
		return statistics;
	}
}
