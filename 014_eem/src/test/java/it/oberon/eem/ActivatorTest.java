/*
 * Runs one Activator through the life cycle jsvc gives it, with an EemPortal serving customer C001
 * and a Listener on port 30006 that plays the window. The tests share static state and run in name
 * order, so each step builds on the one before: a starts the service, b and bb send SUBMIT over
 * port 30007, c stops it, and d deletes Resources last. Commands go out one per socket through
 * send, and replies are read with window.next, which skips STATUS and MESSAGE lines.
 */
package it.oberon.eem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import eem.portal.EemPortal;
import it.oberon.eem.file.FileManager;

/** The service as jsvc runs it (init, start, stop, destroy), and the window's commands to it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivatorTest {

	private static EemPortal portal;
	private static TestInstall.Listener window;
	/**
	 * Created once for the class, so the service started in test a is the one b, bb and c talk to.
	 */
	private static final Activator service = new Activator();

	@BeforeClass
	public static void setUp() throws Exception {
		// Empties Resources, bin and service, so the folders test a checks for are made by start
		// and not left over from another test class.
		TestInstall.fresh();
		portal = new EemPortal(0, Files.createTempDirectory("portal"));
		portal.addCustomer("C001", Arrays.asList(".1.3.6.1.2.1.43"), "127.0.0.1");
		// Set here, before test a calls init, so the service already has the portal's address when
		// it first contacts the portal.
		System.setProperty("eem.portal.url", portal.url());
		// Binding 30006 before test a lets the INITIALIZED the service sends during start be
		// queued rather than lost.
		window = new TestInstall.Listener(30006);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		window.close();
		portal.stop();
	}

	@Test
	public void a_startCreatesFoldersAndDefaultConfigAndTellsTheWindow() throws Exception {
		// init takes the jsvc context, which the service is given as null here.
		service.init(null);
		service.start();

		for (String dir : new String[] { "log", "config", "snmpWalk", "zip", "postInfo" }) {
			assertTrue(dir, new File("Resources/Explorer/" + dir).isDirectory());
		}
		Properties config = TestInstall.config();
		// The asserted values are the defaults start writes into a configuration.ini that did not
		// exist, because setUp cleared the folders.
		assertEquals("TRUE", config.getProperty("STARTED"));
		assertEquals("FALSE", config.getProperty("CONFIG_STATUS"));
		assertEquals("161", config.getProperty("PORT"));
		assertEquals("public", config.getProperty("COMMUNITY"));
		assertEquals("v2", config.getProperty("VERSION"));
		// Only the length is checked, as the GUID differs on every run: 36 characters.
		assertEquals(36, config.getProperty("SERVICE_GUID").length());
		assertEquals("INITIALIZED", window.next());
		assertTrue(new File("Resources/Explorer/log/INFO.log").length() > 0);
	}

	@Test
	public void b_submitRegistersTheSavedCustomerCode() throws Exception {
		send("STATUS_UI=true");
		// UNKNOWN is not a customer of the portal, so this SUBMIT still answers SUBMITTED but
		// leaves CONFIG_STATUS at FALSE.
		saveUserCode("UNKNOWN");
		send("SUBMIT");
		assertEquals("SUBMITTED", window.next());
		assertEquals("FALSE", TestInstall.config().getProperty("CONFIG_STATUS"));
		// Set by the STATUS_UI=true sent above.
		assertTrue(Activator.statusLogging);

		// SUBMIT carries no code, so the service takes the code from the saved file, and that
		// makes this the submit that registers.
		saveUserCode("C001");
		send("SUBMIT");
		assertEquals("SUBMITTED", window.next());
		Properties config = TestInstall.config();
		assertEquals("TRUE", config.getProperty("CONFIG_STATUS"));
		assertEquals("C001", portal.customerOf(config.getProperty("SERVICE_GUID")));
		// Exactly one postInfo: the refused UNKNOWN submit posted none.
		assertEquals(1, portal.received("postInfo").size());
	}

	@Test
	public void bb_submitRegistersAConfigWithoutLogEnabled() throws Exception {
		Properties config = TestInstall.config();
		// Resetting CONFIG_STATUS to FALSE means the TRUE asserted below can only come from this
		// SUBMIT, made with no LOG_ENABLED key.
		config.remove("LOG_ENABLED");
		config.setProperty("CONFIG_STATUS", "FALSE");
		FileManager.saveProperties(config, "Resources/Explorer/config/configuration.ini");
		send("SUBMIT");
		assertEquals("SUBMITTED", window.next());
		assertEquals("TRUE", TestInstall.config().getProperty("CONFIG_STATUS"));
	}

	@Test
	public void c_stopClearsStartedAndFreesThePort() throws Exception {
		// The jsvc order: stop first, then destroy.
		service.stop();
		service.destroy();

		assertEquals("TERMINATED", window.next());
		assertEquals("FALSE", TestInstall.config().getProperty("STARTED"));
		// 30007 is the port the service listened on for commands; portIsFree waits up to about
		// five seconds for it.
		assertTrue(portIsFree(30007));
		assertFalse(Activator.running);
	}

	@Test
	public void d_initMakesTheFoldersOfAnInstallWithoutResources() throws Exception {
		// Reverse order puts each path after its children, so every directory is already empty
		// when File.delete reaches it.
		try (Stream<Path> files = Files.walk(Paths.get("Resources"))) {
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		FileManager.initDirectories();
		assertTrue(new File("Resources/Explorer/config").isDirectory());
	}

	/**
	 * Binds the port as the service binds it, so a connection of an earlier step left in TIME_WAIT
	 * doesn't count as a listener. A closed listener whose accept thread has not woken yet still
	 * holds the port for a moment, so the probe tries for a few seconds.
	 */
	private static boolean portIsFree(int port) throws InterruptedException {
		// 50 attempts with a 100 ms sleep after each failure give about five seconds.
		for (int attempt = 0; attempt < 50; attempt++) {
			try (ServerSocket probe = new ServerSocket()) {
				// Must be set before bind to take effect; without it a socket of send still in
				// TIME_WAIT would make the port look taken.
				probe.setReuseAddress(true);
				probe.bind(new InetSocketAddress(port));
				return true;
			} catch (IOException stillBound) {
				Thread.sleep(100);
			}
		}
		return false;
	}

	private static void saveUserCode(String code) throws Exception {
		Properties config = TestInstall.config();
		config.setProperty("USER_CODE", code);
		FileManager.saveProperties(config, "Resources/Explorer/config/configuration.ini");
	}

	private static void send(String command) throws Exception {
		// Each command gets its own connection; closing the PrintWriter flushes the text, which
		// has no line end, and ends the stream.
		try (Socket s = new Socket("127.0.0.1", 30007); PrintWriter out = new PrintWriter(s.getOutputStream())) {
			out.write(command);
		}
	}
}
