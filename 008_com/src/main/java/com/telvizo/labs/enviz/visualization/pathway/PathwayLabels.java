/*
 * Static helpers for pathway names that embed an identifier after "_WP", such as
 * "Cell_Cycle_WP179_12345": they turn such a name into display text, pull out or strip the
 * identifier, and gather pathway names from a network.
 */
package com.telvizo.labs.enviz.visualization.pathway;

import com.telvizo.labs.enviz.attributes.AttributeAccess;
import com.telvizo.labs.enviz.data.EnrichmentFilter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;

public class PathwayLabels {

	public static final String getAppMissingMessage() {
		return "It looks like you might not have loaded the WikiPathways v3.1.1+ app. ENViz requires this app for pathway operations.";
	}

	/**
	 * The name must contain "_WP", or indexOf gives -1 and substring throws;
	 * "Cell_Cycle_WP179_12345" becomes "Cell Cycle".
	 */
	public static final String toDisplayName(String pathwayName) {
		return pathwayName.substring(0, pathwayName.indexOf("_WP")).replace('_', ' ');
	}
	
	/**
	 * "Cell_Cycle_WP179_12345" gives "WP179"; "Cell_Cycle_WP179" has no later underscore, so it
	 * gives the rest, "WP179"; without "_WP" the result is null.
	 */
	public static final String getPathwayId(String pathwayName) {
		int startOffset = pathwayName.indexOf("_WP");
		int endOffset = pathwayName.lastIndexOf("_");
		String mapId = null;
		if (startOffset >= 0) {
			if (endOffset > startOffset) {
				mapId = pathwayName.substring(startOffset+1, endOffset);
			} else {
				mapId = pathwayName.substring(startOffset+1);
			}
		}
		return mapId;
	}

	/**
	 * Cuts only at the last underscore after "_WP", so "Cell_Cycle_WP179_12345" becomes
	 * "Cell_Cycle_WP179".
	 */
	public static final String stripPathwayId(String pathwayName) {
		int startOffset = pathwayName.indexOf("_WP");
		int endOffset = pathwayName.lastIndexOf("_");
		if ((startOffset >= 0) && (endOffset >= 0) && (endOffset > startOffset)) {
			return pathwayName.substring(0, endOffset);
		}
		return pathwayName;
	}


	/**
	 * Nodes are matched by reference equality with the PATHWAY type; the set drops duplicate
	 * names.
	 */
	public static final Set getPathwayNames(final CyNetwork network) {
		Set results = new HashSet();
		for (Iterator iter = network.getNodeList().iterator(); iter.hasNext();) {
			CyNode node = (CyNode) iter.next();
			if (AttributeAccess.getObjectType(network,node) == EnrichmentFilter.PATHWAY) {
				results.add(AttributeAccess.getName(network,node));
			}
		}
		return results;
	}

}
