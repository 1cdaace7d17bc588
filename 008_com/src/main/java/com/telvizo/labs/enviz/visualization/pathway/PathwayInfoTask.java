/*
 * Calls the getPathwayInfo endpoint for one pathway id, finds the pathwayInfo element in the reply
 * and parses it into a WPPathway, which becomes the task's result.
 */
package com.telvizo.labs.enviz.visualization.pathway;

import org.cytoscape.work.TaskMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.wikipathways.cytoscapeapp.WPPathway;

/**
 * Task that retrieves a pathway's info from the WikiPathways web service.
 *
 */
class PathwayInfoTask extends XmlFetchTask {
    final String pathwayId;
    final WikiPathwaysClient client2;

	PathwayInfoTask(WikiPathwaysClient client, String pathwayId) {
		super(client);
		this.client2 = client;
		this.pathwayId = pathwayId;
	}

	protected final WPPathway fetchPathwayInfo(TaskMonitor monitor) {
		monitor.setTitle("Retrieve info for '" + pathwayId + "'");
		Document output = fetchXml(WikiPathwaysClient.serviceUrl() + "/getPathwayInfo",
				"pwId", pathwayId);
		// After cancel, fetchXml can return null, so the flag is checked before the document is
		// read; the task result is then null.
		if (cancelled) {
			return null;
		}
		
		// parse
		final Node docElem = output.getFirstChild();
		final Node pwInfoNode = WikiPathwaysClient.findChildNode(client2, docElem, "ns1:pathwayInfo");
		return WikiPathwaysClient.parsePathwayInfo(pwInfoNode);
	}

	@Override
	protected final Object checkedRun(TaskMonitor monitor) {
		return fetchPathwayInfo(monitor);
	}
}
