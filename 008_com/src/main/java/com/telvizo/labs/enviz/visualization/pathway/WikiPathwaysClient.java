package com.telvizo.labs.enviz.visualization.pathway;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.w3c.dom.Node;
import org.wikipathways.cytoscapeapp.ResultTask;
import org.wikipathways.cytoscapeapp.WPPathway;

/**
 * Client of the WikiPathways web service: the HTTP client and XML parser its fetch tasks share.
 */
class WikiPathwaysClient {

	final CloseableHttpClient httpClient = HttpClients.createDefault();
	final DocumentBuilder documentBuilder;

	WikiPathwaysClient() throws ParserConfigurationException {
		documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	/** The web service's base address: the wikipathways.url setting, by default the public service. */
	static String serviceUrl() {
		return System.getProperty("wikipathways.url", "http://webservice.wikipathways.org");
	}

	/** A task whose result is the WPPathway with the given id. */
	final ResultTask fetchPathway(String pathwayId) {
		return new PathwayInfoTask(this, pathwayId);
	}

	/** The first child of parent with the given tag name, or null. */
	static final Node findChildNode(WikiPathwaysClient client, Node parent, String name) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (name.equals(n.getNodeName()))
				return n;
		return null;
	}

	/**
	 * The pathway described by a pathwayInfo element (id, url, name, species, revision); the
	 * service answers an unknown id without one.
	 */
	static final WPPathway parsePathwayInfo(Node info) {
		if (info == null)
			throw new IllegalArgumentException("The WikiPathways service has no such pathway.");
		return new WPPathway(text(info, "ns1:id"), text(info, "ns1:revision"), text(info, "ns1:name"),
				text(info, "ns1:species"), text(info, "ns1:url"));
	}

	private static String text(Node parent, String name) {
		final Node n = findChildNode(null, parent, name);
		return n == null ? null : n.getTextContent();
	}
}
