package com.telvizo.labs.enviz.visualization.pathway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WikiPathwaysDataSource implements PathwayDataSource {

	private static final WikiPathwaysFlatFileReader reader = new WikiPathwaysFlatFileReader();

	// flat file store
	private final Map fileByOrganism = new HashMap();
	// map cache
	private Map mapByOrganism = new HashMap();
	// inverse map cache
	private Map inverseByOrganism = new HashMap();

	@Override
	public final void registerFile(final String organismName, final String filePath) {
		// Registering again replaces the path but leaves any cached maps, which keep the old
		// file's content.
		fileByOrganism.put(organismName, filePath);
	}

	@Override
	public final Map getPathwayMap(final String organismName) {
		// check the map's internal cache
		final Map localMapRef = (Map) mapByOrganism.get(organismName);
		if (localMapRef != null) {
			return localMapRef;
		}
		
		// no cache? load the map from a flat file
		final String fName = (String) fileByOrganism.get(organismName);
		// An organism must be registered before its first lookup.
		if (fName == null) {
			throw new IllegalStateException("No wikipathways file found that is associated with the organism: " + organismName);
		}

		// A failed read still returns a map, possibly empty, and that map is cached and returned
		// again on later calls.
		Map result = reader.readFlatFile(fName);
				
		// add the result to the internal map cache.
		mapByOrganism.put(organismName, result);
		// return a pointer to the map.
		return result;
	}

	@Override
	public final Map getInverseMap(final String organismName) {
		// check internal cache
		final Map localInverseMap = (Map) inverseByOrganism.get(organismName);
		if (localInverseMap != null) {
			return localInverseMap;
		}

		// no cache. get the map and invert it
		final Map datMap = getPathwayMap(organismName);
		// The inverse is built from the cached forward map, so both always reflect the same read
		// of the file.
		final Map result = invertMap(datMap);
		// add the result to the internal map cache.
		inverseByOrganism.put(organismName, result);
		// return a pointer to the map.
		return result;
	}
    
    /**
     * Turns key-to-pathways into pathway-to-keys; a key listing a pathway twice appears twice in
     * that pathway's list.
     */
    private Map invertMap(final Map pathwaysByXref)
    {
        final Map output = new HashMap();
        
        for (final Map.Entry mapEntry : (Set<Map.Entry>)pathwaysByXref.entrySet()) {
			// note the key. Get the xref key.
			final String xref = (String) mapEntry.getKey();
			// get the list of pathways for the xref
			final List pathways = (List) mapEntry.getValue();

            
            for (final String nextPathway : (List<String>)pathways) 
            {
				// try to grab the newList from the inverse map
				List newList = (List) output.get(nextPathway);
				// didn't find newList in inverse map? create one and use it.
				if (newList == null) {
					newList = new ArrayList();
					output.put(nextPathway, newList);
				}
				// either way, add the symbol to the new list
				newList.add(xref);
			}
		}        
        return output;
    }
}
