package it.oberon.eem.a;

import java.util.ArrayList;

/**
 * A printer (or an address range a.b.c1-c2.d1-d2) that the portal asked to scan: the OID that
 * tells it answers, and the root OIDs to walk.
 */
public final class SnmpPrinter {

	private String address;
	private String discoveryOid;
	private ArrayList rootOids = new ArrayList();

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDiscoveryOid() {
		return discoveryOid;
	}

	public void setDiscoveryOid(String discoveryOid) {
		this.discoveryOid = discoveryOid;
	}

	public ArrayList getRootOids() {
		return rootOids;
	}

	public void setRootOids(ArrayList rootOids) {
		this.rootOids = rootOids;
	}

	/** The printer as the IpItem element it was read from. */
	public String toXml() {
		StringBuilder oids = new StringBuilder();
		for (Object oid : rootOids) {
			oids.append(oid).append('\n');
		}
		return "<IpItem><Ip>" + address + "</Ip><WalkOID>" + oids + "</WalkOID></IpItem>";
	}
}
