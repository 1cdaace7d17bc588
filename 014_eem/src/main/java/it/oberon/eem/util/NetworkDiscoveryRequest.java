package it.oberon.eem.util;

import it.oberon.eem.b.PortalRequest;
import it.oberon.eem.network.NetworkInfo;

/**
 * Tells the portal where this device is on the network (its address and prefix), so that it can
 * hand out the printers and ranges to scan there.
 */
public final class NetworkDiscoveryRequest extends PortalRequest {

	private final String name;

	public NetworkDiscoveryRequest(String id, String name) {
		super("NetworkDiscovery", "identifier", id, "systemName", name, "isEmbedded", "true",
				"network", NetworkInfo.network);
		this.name = name;
	}

	public String getLogInfo() {
		return "network discovery of " + name + " on " + NetworkInfo.network;
	}
}
