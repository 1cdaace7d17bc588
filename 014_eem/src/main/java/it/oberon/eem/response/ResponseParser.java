/*
 * Turns XML responses, parsed into a DOM by PostInfo.parseXml, into application values.
 * parsePrinters reads the first IpList element and builds one SnmpPrinter per IpItem, each with
 * its address, root OIDs from the WalkOID text and a fixed discovery OID. parseLog returns the
 * text of the first SendServiceLogs element. Both methods log and swallow exceptions, so callers
 * get what was gathered before a failure, or an empty list or string.
 */
package it.oberon.eem.response;

import it.oberon.eem.a.SnmpPrinter;
import it.oberon.eem.b.PostInfo;
import it.oberon.eem.exception.ParsingException;
import it.oberon.eem.logUtils.Logger;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ResponseParser {

	private static String ipListTag = "IpList";
	private static String ipItemTag = "IpItem";
	private static String ipTag = "Ip";
	private static String walkOidTag = "WalkOID";

	private static String sendServiceLogsTag = "SendServiceLogs";


	public static ArrayList parsePrinters(String xml) {
	    Logger.debug("ResponseParser", "Searching for printer items");

		ArrayList printers = new ArrayList();
	    try {
			Element documentElement = PostInfo.parseXml(xml);
			NodeList ipListNodes = documentElement.getElementsByTagName(ipListTag);
			if(hasNodes(ipListNodes)) {
				Logger.debug("ResponseParser", " found <IpList> node");

				Element ipListElement = (Element)ipListNodes.item(0);
				// getElementsByTagName searches all descendants, not only direct children, and
				// only the first IpList found is read.
				NodeList ipItemNodes = ipListElement.getElementsByTagName(ipItemTag);
				Logger.debug("ResponseParser", " found  " + ipItemNodes.getLength() +" " + ipItemTag);

				for (int i = 0; i < ipItemNodes.getLength(); i++) {
					SnmpPrinter printer = new SnmpPrinter();
					Element ipItemElement = (Element)ipItemNodes.item(i);
					NodeList ipNodes = ipItemElement.getElementsByTagName(ipTag);
					// An IpItem without an Ip element throws and ends the loop. The catch below
					// logs it, so printers already added are returned and later items are lost.
					if(hasNodes(ipNodes)) {
						printer.setAddress(ipNodes.item(0).getTextContent());
						Logger.debug("ResponseParser", " found Ip :: " + ipNodes.item(0).getTextContent());
						NodeList walkNodes = ipItemElement.getElementsByTagName(walkOidTag);
						printer.setRootOids(parseWalkOids(walkNodes));
						// Every printer gets the same discovery OID, whatever the response
						// contains.
						printer.setDiscoveryOid(".1.3.6.1.2.1.43");
						Logger.debug("ResponseParser", " adding printer");
						Logger.debug("ResponseParser", printer.toXml());
						printers.add(printer);
					} 
					else throw new ParsingException("Parsing error :: expected node Ip");
				}
			}
			else {
				Logger.debug("ResponseParser", "the list is empty");
			}
			Logger.debug("ResponseParser", "Ended prasing");
		}
		catch (Exception e) {
			Logger.error("ResponseParser", " Exception :: ",e);
		}
		return printers;
	}

	private static boolean hasNodes(NodeList nodes) {
		if (nodes != null && nodes.getLength() > 0 ) 
			return true;
		return false ;
	}


	private static ArrayList parseWalkOids(NodeList walkOidList) {
		ArrayList rootOids = new ArrayList();
		// The trimmed text content is compared by value, so an empty or blank text node falls back
		// to the default root OID.
		if(hasNodes(walkOidList) && !walkOidList.item(0).getTextContent().trim().equals("")) {
			Logger.debug("ResponseParser", " WalkOid item found ");

			String walkOidStr = walkOidList.item(0).getTextContent();
			Logger.debug("ResponseParser", " raw walkOidList ::" + walkOidStr);

			// Only the first WalkOID element is used, and its text holds one OID per line. For
			// example, the text " .1.3.6\n\n.1.3.7\r" yields [.1.3.6, .1.3.7]: trimming removes
			// the carriage return and the blank line is dropped.
			String lines[] = walkOidStr.split("\n");
			for (int i = 0; i < lines.length; i++)	{
				Logger.debug("ResponseParser", " root_oid " + i +" :: " + lines[i]);
				// The empty check runs after trimming, so a line holding only whitespace is
				// dropped.
				if (lines[i].trim().equals("") == false) {
					rootOids.add(lines[i].trim()); // remove \n and \r possibly present
				}
			}
		} else {
			Logger.debug("ResponseParser", "setting default root OID");

			rootOids = new ArrayList();
			rootOids.add(".1");
		}
		return rootOids;
	}

	public static String parseLog(String xml) {
	    Logger.debug("ResponseParser", "searching log element in response");

		String log = "";
	    try {
			Element documentElement = PostInfo.parseXml(xml);
			NodeList logNodeList = documentElement.getElementsByTagName(sendServiceLogsTag);

			if(hasNodes(logNodeList)) {
				// getTextContent joins all descendant text, so any nested markup inside
				// SendServiceLogs comes back as plain text.
				log = logNodeList.item(0).getTextContent();
				Logger.debug("ResponseParser", "log element value ::" + log);

			} else {
				Logger.debug("ResponseParser", "log element not found");
			}
		}
		catch (Exception e) {
		    Logger.error("ResponseParser", "getLog Exception :: ",e);
		}
		return log;
	}
}
