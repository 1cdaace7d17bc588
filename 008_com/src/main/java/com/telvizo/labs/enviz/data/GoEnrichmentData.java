package com.telvizo.labs.enviz.data;

import java.util.List;
import java.util.Set;

/**
 * Enrichment data with range details, entries and keys.
 */
public interface GoEnrichmentData extends EnrichmentData {
	/**
	 * Returns the range information for the enrichment data.
	 */
	@Override
	RangeSummary getPathwayDetails();

	/**
	 * Returns the list of entries.
	 * 
	 * @return
	 */
	List getEntries();

	/**
	 * Returns the set of keys.
	 */
	Set getKeys();
}
