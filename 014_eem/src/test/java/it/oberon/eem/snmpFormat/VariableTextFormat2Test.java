/*
 * Checks the walk-line text of VariableTextFormat2 and the OID round trip of OidTextFormat.
 */
package it.oberon.eem.snmpFormat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.snmp4j.SNMP4JSettings;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

public class VariableTextFormat2Test {

	@Test
	public void walkLinesShowOidSyntaxAndValueWithBinaryStringsInHex() {
		// This sets a global SNMP4J setting, so it also holds for later tests in the same JVM;
		// here it makes OIDs print with a leading dot.
		SNMP4JSettings.setOIDTextFormat(new OidTextFormat());
		VariableTextFormat2 format = new VariableTextFormat2();

		assertEquals(".1.3.6.1.2.1.43.5.1.1.17.1 = OCTET STRING: SN-1\r\n",
				format.format(new OID("1.3.6.1.2.1.43.5.1.1.17.1"), new OctetString("SN-1"), true));
		// These bytes are not all printable, so the value is shown in upper-case hex joined by
		// dashes.
		assertEquals(".1.3.6.1.2.1.2.2.1.6.1 = OCTET STRING HEX: 00-1B-A9-0A\r\n",
				format.format(new OID("1.3.6.1.2.1.2.2.1.6.1"), OctetString.fromHexString("00:1b:a9:0a"), true));
		// With false only the value is returned, without OID, syntax or line end.
		assertEquals("SN-1", format.format(new OID("1.3"), new OctetString("SN-1"), false));
	}

	@Test
	public void oidsRoundTripWithUnsignedAndQuotedIndexes() throws Exception {
		OidTextFormat format = new OidTextFormat();
		// -1 is printed as an unsigned 32-bit value: 2^32 - 1 = 4294967295.
		int[] oid = { 1, 3, 6, -1 };

		assertEquals(".1.3.6.4294967295", format.formatForRoundTrip(oid));
		assertArrayEquals(oid, format.parse(format.formatForRoundTrip(oid)));
		// Inside quotes each character becomes its char code, so the dot in 'a.b' is a value, not
		// a separator.
		assertArrayEquals(new int[] { 1, 3, 'a', '.', 'b', 7 }, format.parse(".1.3.'a.b'.7"));
	}
}
