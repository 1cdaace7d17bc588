/*
 * Per-organism pathway lookup: register a file for an organism, then fetch its pathway map or its
 * inverse.
 */
package com.telvizo.labs.enviz.visualization.pathway;

import java.util.Map;

public interface PathwayDataSource
{
    static final PathwayDataSource DEFAULT = new WikiPathwaysDataSource();
	void registerFile(final String organismName, final String filePath);
	Map getPathwayMap(final String organismName);
	Map getInverseMap(final String organismName);		
}
