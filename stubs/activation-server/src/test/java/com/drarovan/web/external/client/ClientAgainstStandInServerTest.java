/*
 * Runs ApplicationServiceClient and CrashReportServiceClient against an ActivationServer. The
 * server is started before each test with a temporary report folder and the release list 1.0, 2.0,
 * 1.2, 1.1, and stopped after it. Login, session resume, serial registration, trial start and host
 * activation are all refused. A refused resume drops the activation data that holdData loads from
 * an offline response file, while refused serial, trial and activation calls keep it. Update
 * checks, a 200,000-byte crash upload and the rejection of an empty report are also checked.
 */
package com.drarovan.web.external.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import activationserver.ActivationServer;

import com.drarovan.web.external.application.ApplicationService.APP_SERVICE_PARAM;
import com.drarovan.web.external.application.ApplicationService.OS;
import com.drarovan.web.external.application.CouldNotRegisterSerialException;
import com.drarovan.web.external.application.CouldNotStartTrialException;
import com.drarovan.web.external.application.InvalidAuthTokenException;
import com.drarovan.web.external.application.InvalidCrashReportException;
import com.drarovan.web.tools.activation.InvalidActivationException;
import com.drarovan.web.tools.util.HostId;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The client's server jobs against the stand-in licence server, which refuses every grant. */
public class ClientAgainstStandInServerTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private ActivationServer server;
	private File reports;
	private ApplicationServiceClient client;

	@Before
	public void start() throws Exception
	{
		reports = tmp.newFolder();
		server = new ActivationServer(0, reports, List.of("1.0", "2.0", "1.2", "1.1"));
		client = new ApplicationServiceClient(server.getUrl() + "ApplicationService", 1, HostId.fromBytes(new byte[] {1, 2, 3, 4, 5, 6}));
	}

	@After
	public void stop()
	{
		server.stop();
	}

	/** Holds activation bytes as an offline response would give them. */
	private void holdData() throws Exception
	{
		final File response = tmp.newFile();
		Files.write(response.toPath(), new byte[] {9, 8, 7});
		client.readActivationResponse(response);
		assertTrue(client.hasActivation());
	}

	@Test
	public void pingAnswers() throws Exception
	{
		client.pingServer();
	}

	@Test
	public void logInIsRefused() throws Exception
	{
		assertFalse(client.authenticate("user@example.org", "secret"));
		assertFalse(client.hasActivation());
	}

	@Test
	public void resumeSessionIsRefusedAndClearsData() throws Exception
	{
		try
		{
			client.resumeSession();
			fail();
		}
		catch (final InvalidAuthTokenException e)
		{
			// expected: no data held, nothing sent
		}
		holdData();
		assertFalse(client.resumeSession());
		assertFalse(client.hasActivation());
	}

	@Test
	public void serialTrialAndActivationAreRefusedAndKeepData() throws Exception
	{
		holdData();
		try
		{
			client.registerSerial("SERIAL-1234");
			fail();
		}
		catch (final CouldNotRegisterSerialException e)
		{
			assertEquals("serial refused", e.getMessage());
		}
		try
		{
			client.startTrial();
			fail();
		}
		catch (final CouldNotStartTrialException e)
		{
			assertEquals("trial refused", e.getMessage());
		}
		try
		{
			client.activateHost();
			fail();
		}
		catch (final InvalidActivationException e)
		{
			assertEquals("activation refused", e.getMessage());
		}
		assertTrue(client.hasActivation());
		assertFalse(client.isPermanentlyActivated());
	}

	@Test
	public void updateAndNewVersionChecksAreAnswered() throws Exception
	{
		final Map<APP_SERVICE_PARAM, Object> update = client.checkForUpdates(OS.LINUX, "1.0");
		assertEquals("1.2", update.get(APP_SERVICE_PARAM.UPDATE_RELEASE_ID));
		assertEquals(Boolean.TRUE, update.get(APP_SERVICE_PARAM.UPDATE_IS_FREE));
		assertEquals(server.getUrl() + "download/1.2/linux", update.get(APP_SERVICE_PARAM.UPDATE_DOWNLOAD_URL));

		final Map<APP_SERVICE_PARAM, Object> newVersion = client.checkForNewVersions(OS.WINDOWS, "1.2");
		assertEquals("2.0", newVersion.get(APP_SERVICE_PARAM.UPDATE_RELEASE_ID));
		assertEquals(Boolean.FALSE, newVersion.get(APP_SERVICE_PARAM.UPDATE_IS_FREE));

		assertTrue(client.checkForUpdates(OS.OSX, "1.2").isEmpty());
	}

	@Test
	public void crashReportIsUploadedWholeAsStream() throws Exception
	{
		final byte[] content = new byte[200_000];
		new Random(7).nextBytes(content);
		final File report = tmp.newFile();
		Files.write(report.toPath(), content);
		new CrashReportServiceClient(server.getUrl() + "CrashReportService").reportCrash(report);

		final File[] received = reports.listFiles();
		assertEquals(1, received.length);
		assertArrayEquals(content, Files.readAllBytes(received[0].toPath()));

		try
		{
			new CrashReportServiceClient(server.getUrl() + "CrashReportService").reportCrash(tmp.newFile());
			fail();
		}
		catch (final InvalidCrashReportException e)
		{
			assertEquals(1, reports.listFiles().length);
		}
	}
}
