/*
 * Runs OperationTimerTask and FileSenderThread against an EemPortal with customer C001 and a
 * PrinterAgent on the loopback with serial SN-4242 and counter 777. setUp starts the service
 * pieces with Activator.initialize, shuts down their agent so each run is made by the test, points
 * the configuration at the agent's port and registers the GUID with the portal. The tests share
 * the portal, the printer and the services, and each compares only the requests, uploads or files
 * it causes.
 */
package it.oberon.eem.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import eem.portal.EemPortal;
import eem.printer.PrinterAgent;
import it.oberon.eem.Activator;
import it.oberon.eem.AppConfig;
import it.oberon.eem.ServiceRegistry;
import it.oberon.eem.TestInstall;
import it.oberon.eem.a.SnmpPrinter;

/** The timer's operation run against the portal stand-in, and the scan of a printer behind its licence check. */
public class OperationTimerTaskTest {

	private static EemPortal portal;
	private static PrinterAgent printer;
	private static ServiceRegistry services;

	@BeforeClass
	public static void setUp() throws Exception {
		TestInstall.fresh();
		printer = new PrinterAgent("127.0.0.1/0", "SN-4242", 777);
		printer.begin();
		portal = new EemPortal(0, Files.createTempDirectory("portal"));
		// C001 gets two root OIDs; the scan test expects walk lines under each.
		portal.addCustomer("C001", Arrays.asList(".1.3.6.1.2.1.43", ".1.3.6.1.2.1.25.3.5"), "127.0.0.1");
		System.setProperty("eem.portal.url", portal.url());
		// File uploads and the other portal calls go to the same server.
		System.setProperty("eem.files.url", portal.url());

		Activator.initialize();
		services = Activator.getServiceRegistry();
		// the runs below are made by the test, not by the timer
		services.getAgent().shutdown();
		AppConfig.userCode = "C001";
		// The port is read back from the running agent, so SNMP requests from the scan reach it.
		AppConfig.port = String.valueOf(printer.getAddress().getPort());
		AppConfig.configStatus = "TRUE";
		AppConfig.saveConfig();
		// Registers the GUID under C001, as a SUBMIT would, so the portal knows whose device
		// calls.
		services.getMonitor().sendPostInfoRequest(AppConfig.serviceGuid, "test-host");
	}

	@AfterClass
	public static void tearDown() {
		portal.stop();
		printer.stop();
	}

	@Test
	public void runStopsAtTheRefusedLicence() throws Exception {
		// Taking the count first limits the comparison to the requests this run makes.
		int before = portal.requests().size();
		new OperationTimerTask(services.getAgent()).run();

		List<String> run = portal.requests().subList(before, portal.requests().size());
		// The run ends after the licence request: no scan, upload or log request follows it.
		assertEquals(Arrays.asList("POST /explorer/PostNetworkDiscovery", "GET /explorer/GetRunInfo",
				"GET /customer/CryptedLicense"), run);
		// The printer list is filled from the GetRunInfo reply before the licence is asked for.
		assertEquals("127.0.0.1", ((SnmpPrinter) services.getPrinterRegistry().getPrinters().get(0)).getAddress());
		assertFalse(SnmpHandler.running);
		assertFalse(services.getAgent().running);
	}

	@Test
	public void logsGoToThePortalWhenItAsks() throws Exception {
		// From now on the portal's run info asks this customer's device for its logs.
		portal.requestLogs("C001");
		new OperationTimerTask(services.getAgent()).run();

		// Both must hold: one logs upload arrived and the zip folder is empty again, as the sent
		// zip is removed after the upload.
		TestInstall.await(() -> received("logs") == 1 && new File(AppConfig.serviceHost).list().length == 0);
		assertTrue(entries(portal.received("logs").get(0)).containsKey("INFO.log"));
	}

	@Test
	public void scanWalksTheListedPrinterZipsAndUploadsTheWalk() throws Exception {
		new OperationTimerTask(services.getAgent()).run();
		// startScan is called directly, as the test makes the runs itself.
		services.getSnmpHandler().startScan();

		// The second wait is separate so the folder is checked only after the upload is recorded.
		TestInstall.await(() -> portal.lastUpload(AppConfig.serviceGuid) != null);
		TestInstall.await(() -> new File(AppConfig.serviceHost).list().length == 0);
		Path zip = portal.received("walks").get(0);
		assertTrue(zip.getFileName().toString().startsWith("C001_WALK_"));
		Map<String, String> walks = entries(zip);
		assertEquals(1, walks.size());
		String name = walks.keySet().iterator().next();
		assertTrue(name, name.startsWith("C001_127.0.0.1_") && name.endsWith(".WLK"));
		String walk = walks.get(name);
		// Values come from the agent built in setUp, in the line format VariableTextFormat2
		// writes, each ending in CRLF.
		assertTrue(walk, walk.contains(".1.3.6.1.2.1.43.5.1.1.17.1 = OCTET STRING: SN-4242\r\n"));
		assertTrue(walk, walk.contains(".1.3.6.1.2.1.43.10.2.1.4.1.1 = Counter: 777\r\n"));
		assertTrue(walk, walk.contains(".1.3.6.1.2.1.25.3.5.1.2.1 = OCTET STRING HEX: 04-00\r\n"));
		assertEquals(0, new File(AppConfig.serviceDescription).list().length);
	}

	@Test
	public void refusedUploadIsDroppedWithoutNotice() throws Exception {
		// serviceHost is joined with the file name without a separator added.
		String path = AppConfig.serviceHost + "C009_WALK_bad.zip";
		// The zip holds only notes.txt and no walk, a file the portal is expected to refuse.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path))) {
			zip.putNextEntry(new ZipEntry("notes.txt"));
			zip.write("no walk".getBytes(StandardCharsets.UTF_8));
		}
		int before = portal.requests().size();
		// run is called on the test thread, not through start, so the upload is finished when it
		// returns.
		new FileSenderThread().run();

		// One upload request and nothing after it, and the file is deleted anyway.
		assertEquals(Arrays.asList("POST /File/UploadWalk"), portal.requests().subList(before, portal.requests().size()));
		assertFalse(new File(path).exists());
	}

	private static int received(String kind) {
		try {
			return portal.received(kind).size();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * ISO-8859-1 turns each byte into exactly one character, so any entry reads without decoding
	 * errors.
	 */
	private static Map<String, String> entries(Path zip) throws Exception {
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
			}
		}
		return entries;
	}
}
