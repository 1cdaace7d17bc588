/*
 * Runs the clients once against a server whose base URL may come from the first argument, printing
 * each result. It pings, logs in as demo, checks updates and new versions for Linux 1.0, and
 * reports the trial state. It then uploads a temporary crash report through a second client.
 */
package com.drarovan.web.external.client;

import com.drarovan.web.external.application.ApplicationService.OS;
import com.drarovan.web.tools.util.HostId;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Example host: uses the clients against a server given by its base URL, e.g. the stand-in in
 * stubs/activation-server.
 */
public final class ClientExample
{
	public static void main(final String[] args) throws Exception
	{
		final String base = args.length > 0 ? args[0].replaceAll("/?$", "/") : "http://127.0.0.1:8010/";
		// Uses version 1 and this machine's host id; getLocalHostId throws when no physical
		// interface has a hardware address.
		final ApplicationServiceClient client = new ApplicationServiceClient(base + "ApplicationService", 1, HostId.getLocalHostId());

		// A ping that fails throws, so main stops before any other call.
		client.pingServer();
		System.out.println("ping: ok");
		System.out.println("log in as demo: " + (client.authenticate("demo", "secret") ? "accepted" : "refused"));
		System.out.println("update for 1.0: " + client.checkForUpdates(OS.LINUX, "1.0"));
		System.out.println("new version after 1.0: " + client.checkForNewVersions(OS.LINUX, "1.0"));
		System.out.println("trial expired: " + client.isTrialExpired() + ", days left: " + client.trialDaysLeft());

		final File report = File.createTempFile("crash", ".txt");
		report.deleteOnExit();
		Files.write(report.toPath(), "example crash report\n".getBytes(StandardCharsets.UTF_8));
		// Crash reports go to a separate service under the same base URL.
		new CrashReportServiceClient(base + "CrashReportService").reportCrash(report);
		System.out.println("crash report sent: " + report.length() + " bytes");
	}
}
