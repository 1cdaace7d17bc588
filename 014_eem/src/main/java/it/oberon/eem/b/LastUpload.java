package it.oberon.eem.b;

import it.oberon.eem.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Sets on the portal the time of this device's last successful walk upload.
 */
public final class LastUpload extends PortalRequest {

	public LastUpload() {
		super("LastUpload", "identifier", AppConfig.serviceGuid, "customerCode", AppConfig.userCode,
				"lastUpload", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
	}
}
