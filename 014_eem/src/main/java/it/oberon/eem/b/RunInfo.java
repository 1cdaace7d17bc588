package it.oberon.eem.b;

import it.oberon.eem.AppConfig;

/**
 * Asks the portal what this device has to do: the printers to scan and whether to send its logs.
 */
public final class RunInfo extends PortalRequest {

	public RunInfo() {
		super("RunInfo", "identifier", AppConfig.serviceGuid, "customerCode", AppConfig.userCode);
	}
}
