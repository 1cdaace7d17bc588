/*
 * Feeds XML replies straight to ResponseParser.parsePrinters and parseLog and checks the printers,
 * their walk roots and the log flag read from them, including blank, malformed and missing parts.
 */
package it.oberon.eem.response;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import it.oberon.eem.a.SnmpPrinter;

public class ResponseParserTest {

	@Test
	public void printersGetTheirWalkOidsOrTheWholeTree() {
		// The second item has no WalkOID, so it gets the single root .1; its address range is kept
		// as given.
		ArrayList printers = ResponseParser.parsePrinters("<RunInfo><IpList>"
				+ "<IpItem><Ip>10.0.0.5</Ip><WalkOID>.1.3.6.1.2.1.1\r\n.1.3.6.1.2.1.43\r\n</WalkOID></IpItem>"
				+ "<IpItem><Ip>10.0.1-2.1-254</Ip></IpItem>"
				+ "</IpList><SendServiceLogs>False</SendServiceLogs></RunInfo>");

		assertEquals(2, printers.size());
		SnmpPrinter first = (SnmpPrinter) printers.get(0);
		assertEquals("10.0.0.5", first.getAddress());
		assertEquals(Arrays.asList(".1.3.6.1.2.1.1", ".1.3.6.1.2.1.43"), first.getRootOids());
		// The discovery OID is expected to be the second listed root, not the first.
		assertEquals(".1.3.6.1.2.1.43", first.getDiscoveryOid());
		assertEquals(Arrays.asList(".1"), ((SnmpPrinter) printers.get(1)).getRootOids());
	}

	@Test
	public void blankWalkOidLinesAreSkipped() {
		// A line holding only a space is dropped, and a WalkOID of just a newline gives the
		// default .1 as a missing one does.
		ArrayList printers = ResponseParser.parsePrinters("<R><IpList>"
				+ "<IpItem><Ip>10.0.0.5</Ip><WalkOID>.1.3.6.1.2.1.1\n \n.1.3.6.1.2.1.43</WalkOID></IpItem>"
				+ "<IpItem><Ip>10.0.0.6</Ip><WalkOID>\n</WalkOID></IpItem></IpList></R>");

		assertEquals(Arrays.asList(".1.3.6.1.2.1.1", ".1.3.6.1.2.1.43"), ((SnmpPrinter) printers.get(0)).getRootOids());
		assertEquals(Arrays.asList(".1"), ((SnmpPrinter) printers.get(1)).getRootOids());
	}

	@Test
	public void anItemWithoutIpEndsTheListAndBadXmlGivesNone() {
		// The second item has no Ip, so the third is never read and the count is 1.
		assertEquals(1, ResponseParser.parsePrinters("<R><IpList><IpItem><Ip>10.0.0.5</Ip></IpItem>"
				+ "<IpItem><WalkOID>.1</WalkOID></IpItem><IpItem><Ip>10.0.0.6</Ip></IpItem></IpList></R>").size());
		assertEquals(0, ResponseParser.parsePrinters("no xml").size());
		// A missing SendServiceLogs gives an empty string; a present one gives its text unchanged.
		assertEquals("", ResponseParser.parseLog("<R><IpList/></R>"));
		assertEquals("True", ResponseParser.parseLog("<R><SendServiceLogs>True</SendServiceLogs></R>"));
	}
}
