/*
 * Zips the service log folder into a time-stamped archive named with the customer code, then
 * uploads it through the portal monitor. Whether this succeeds or fails, it deletes the archive
 * and reports the agent's job finished.
 */
package it.oberon.eem.http;

import it.oberon.eem.Activator;
import it.oberon.eem.AppConfig;
import it.oberon.eem.file.FileUtils;
import it.oberon.eem.logUtils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Sends the zipped service logs to the portal, which asks for them with SendServiceLogs.
 */
final class LogSender extends Thread {

	@Override
	public void run() {
		// Underscores replace colons in the time, because the stamp becomes part of a file name.
		String zipPath = AppConfig.serviceHost + AppConfig.userCode + "_LOG_"
				+ new SimpleDateFormat("yyyy-MM-dd HH_mm_ss").format(new Date()) + ".zip";
		try {
			ZipArchiver.zipFolder(AppConfig.serviceName, zipPath);
			Logger.info("LogSender", "Response :: " + Activator.getServiceRegistry().getMonitor().sendExplorerLogs(zipPath));
		} catch (Exception e) {
			Logger.error("LogSender", " Exception :: ", e);
		} finally {
			// Runs even after a failure, so no archive is left behind and the agent's running flag
			// is cleared.
			FileUtils.deleteFile(zipPath);
			Activator.getServiceRegistry().getAgent().onJobFinished();
		}
	}
}
