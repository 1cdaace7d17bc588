package it.oberon.eem.b;

import it.oberon.eem.AppConfig;
import it.oberon.eem.network.NetworkInfo;

/**
 * Fields sent with the zipped service logs.
 */
public final class LogRequest extends PortalRequest {

	public LogRequest() {
		super("LogRequest", "identifier", AppConfig.serviceGuid, "systemname", NetworkInfo.hostName);
	}
}
