package it.oberon.eem.b;

import it.oberon.eem.AppConfig;
import it.oberon.eem.network.NetworkInfo;

/**
 * Tells the portal that this device starts a scan, with its name, address and version.
 */
public final class ExplorerInfo extends PortalRequest {

	public ExplorerInfo() {
		super("ExplorerInfo", "identifier", AppConfig.serviceGuid, "systemName", NetworkInfo.hostName,
				"ipAddress", NetworkInfo.ipAddr, "version", AppConfig.version);
	}
}
