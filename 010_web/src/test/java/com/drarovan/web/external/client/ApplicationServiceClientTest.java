/*
 * Tests ApplicationServiceClient's local work against a URL where nothing in the test listens. It
 * covers writing and rereading activation data, refusing a serialized file of the wrong class,
 * falling back to local state when a ping fails, and HostId equality. clientWithData builds each
 * client with a fixed six-byte host id and three activation bytes that carry no valid signature.
 */
package com.drarovan.web.external.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drarovan.web.tools.util.CouldNotReadHostIdException;
import com.drarovan.web.tools.util.HostId;

import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The client's local jobs, with no server reachable. */
public class ApplicationServiceClientTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static String deadUrl() throws Exception
	{
		// The port is released when the try block ends, so the URL names a loopback port that
		// nothing in this test listens on.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return "http://127.0.0.1:" + s.getLocalPort() + "/ApplicationService";
		}
	}

	/** A client holding activation bytes that no signature vouches for. */
	private ApplicationServiceClient clientWithData() throws Exception
	{
		final ApplicationServiceClient client = new ApplicationServiceClient(deadUrl(), 1, HostId.fromBytes(new byte[] {1, 2, 3, 4, 5, 6}));
		final File response = tmp.newFile();
		Files.write(response.toPath(), new byte[] {9, 8, 7});
		client.readActivationResponse(response);
		return client;
	}

	@Test
	public void licenceDataIsWrittenAndReadBack() throws Exception
	{
		final ApplicationServiceClient client = clientWithData();
		final File first = tmp.newFile(), second = tmp.newFile();
		client.write(first);
		// clear drops the activation, so only readLocal can bring it back.
		client.clear();
		assertFalse(client.hasActivation());

		client.readLocal(first);
		assertTrue(client.hasActivation());
		client.write(second);
		// Byte-equal files show that write and readLocal round-trip the data unchanged.
		assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(second.toPath()));
	}

	@Test
	public void licenceFileHoldingAnotherClassIsRefusedAndClearsData() throws Exception
	{
		final ApplicationServiceClient client = clientWithData();
		final File file = tmp.newFile();
		try (OutputStream os = Files.newOutputStream(file.toPath()); ObjectOutputStream oos = new ObjectOutputStream(os))
		{
			// Serializes a Date where the client expects its own data class.
			oos.writeObject(new Date());
		}
		try
		{
			client.readLocal(file);
			fail();
		}
		catch (final InvalidClassException e)
		{
			// The exception names the class that was found, here Date.
			assertEquals(Date.class.getName(), e.classname);
		}
		// The refused read also drops the data clientWithData loaded.
		assertFalse(client.hasActivation());
	}

	@Test
	public void unreachableServerFallsBackToLocalStateAndUnverifiedDataGrantsNothing() throws Exception
	{
		final ApplicationServiceClient client = clientWithData();
		try
		{
			client.pingServer();
			fail();
		}
		catch (final CommunicationsException e)
		{
			// expected: nothing listens there
		}
		// The activation is still held after the failed ping, but unsigned bytes grant nothing:
		// the trial is expired with 0 days left, and there is no permanent activation and no
		// licence.
		assertTrue(client.hasActivation());
		assertTrue(client.isTrialExpired());
		assertEquals(0, client.trialDaysLeft());
		assertFalse(client.isPermanentlyActivated());
		assertTrue(client.getLicenses().isEmpty());
	}

	@Test
	public void hostIdsEqualByIdAndEmptyIdIsRefused() throws Exception
	{
		// Equality compares only the id bytes; the labels fromBytes derives from them play no
		// part.
		assertEquals(HostId.fromBytes(new byte[] {1, 2, 3}), HostId.fromBytes(new byte[] {1, 2, 3}));
		assertNotEquals(HostId.fromBytes(new byte[] {1, 2, 3}), HostId.fromBytes(new byte[] {1, 2, 4}));
		try
		{
			// An empty array is refused, as a null one would be.
			HostId.fromBytes(new byte[0]);
			fail();
		}
		catch (final CouldNotReadHostIdException e)
		{
			// expected
		}
	}
}
