/*
 * Drives the settings window opened by EEGuiPanel.main, with a Listener on port 30007 receiving
 * what the window sends to the service and SocketServer.sendCommand sending the service's lines to
 * the window. Before each test the configuration is saved as started and registered and
 * INITIALIZED is sent, and the test waits until the window shows the registered state. Every read
 * or change of a Swing component goes through onEdt, and private fields are reached by reflection
 * through get. The window is opened once and shared, so a test's typing can carry into the next.
 */
package it.oberon.eem.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import it.oberon.eem.TestInstall;
import it.oberon.eem.file.FileManager;
import it.oberon.eem.http.SocketServer;

/** The settings window under a display, with the test playing the service on port 30007. */
public class EEGuiPanelTest {

	/**
	 * Stands in the service's place on 30007; next returns the SUBMIT the save button sends.
	 */
	private static TestInstall.Listener service;

	@BeforeClass
	public static void setUp() throws Exception {
		TestInstall.fresh();
		service = new TestInstall.Listener(30007);
		// Opens the window once for the whole class; no test closes it.
		EEGuiPanel.main(new String[0]);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		service.close();
	}

	/** The service has started and the device is registered: it tells the window to reload. */
	@Before
	public void serviceRunning() throws Exception {
		// Saving STARTED and CONFIG_STATUS as TRUE is what the reload below reads.
		Properties config = TestInstall.config();
		config.setProperty("STARTED", "TRUE");
		config.setProperty("CONFIG_STATUS", "TRUE");
		FileManager.saveProperties(config, "Resources/Explorer/config/configuration.ini");
		// the window reloads on its listener's thread: once it shows the status again, the fields are
		// reloaded and no longer change under a test's typing
		onEdt(() -> {
			// Without this clearing, text left by an earlier test would satisfy the wait below at
			// once, before the reload.
			EEGuiPanel.installStatusField.setText("");
			return null;
		});
		SocketServer.sendCommand("INITIALIZED");
		// await checks every 50 ms for up to 30 seconds, and each check runs on the event thread
		// so the fields are read in a consistent state.
		TestInstall.await(() -> onEdt(() -> EEGuiPanel.installStatusField.getText().equals("dispositivo registrato")
				&& !EEGuiPanel.startButton.isEnabled() && button("saveButton").isEnabled()));
	}

	@Test
	public void saveRefusesEmptyCommunityAndCustomerCode() throws Exception {
		// Properties.equals compares every key and value, so any change the refused save wrote to
		// the file fails the test.
		Properties before = TestInstall.config();
		onEdt(() -> {
			field("communityField").setText("");
			field("customerCodeField").setText("");
			button("saveButton").doClick();
			return null;
		});

		// Both warnings must show at once, so the save checks each field rather than stopping at
		// the first empty one.
		assertTrue(onEdt(() -> warning("communityWarning").isVisible() && warning("customerCodeWarning").isVisible()));
		assertEquals(before, TestInstall.config());
	}

	@Test
	public void saveWritesTheConfigAndSendsSubmit() throws Exception {
		onEdt(() -> {
			field("communityField").setText("private");
			field("customerCodeField").setText("C002");
			button("saveButton").doClick();
			return null;
		});

		// The save answers with SUBMIT on 30007 and writes the file; the file is read only after
		// next returns.
		assertEquals("SUBMIT", service.next());
		Properties config = TestInstall.config();
		assertEquals("private", config.getProperty("COMMUNITY"));
		assertEquals("C002", config.getProperty("USER_CODE"));
		assertEquals("registrazione in corso...", onEdt(() -> EEGuiPanel.installStatusField.getText()));
		assertFalse(onEdt(() -> warning("customerCodeWarning").isVisible()));
	}

	@Test
	public void logWindowShowsEachLevelsFile() throws Exception {
		// createDirectories does not fail when the folder is already there.
		Files.createDirectories(Paths.get("service"));
		Files.write(Paths.get("service/service.stdout"), "Activator :: start called".getBytes(StandardCharsets.UTF_8));
		// logWindow is read after the click, on the event thread, so it holds the window that
		// click opened.
		LogWindow logWindow = onEdt(() -> {
			button("logButton").doClick();
			return (LogWindow) get(instance(), "logWindow");
		});
		assertTrue(onEdt(logWindow::isVisible));

		// Button fields follow the level's lower-case name: INFO gives infoButton, SERVICE gives
		// serviceButton.
		for (String level : new String[] { "INFO", "WARN", "ERROR", "SERVICE" }) {
			String text = onEdt(() -> {
				((JButton) get(logWindow, level.toLowerCase() + "Button")).doClick();
				return ((JEditorPane) get(logWindow, "logPane")).getText();
			});
			// SERVICE reads the service's stdout file; every other level reads its own log, e.g.
			// WARN gives Resources/Explorer/log/WARN.log.
			String file = level.equals("SERVICE") ? "service/service.stdout" : "Resources/Explorer/log/" + level + ".log";
			String first = Files.readAllLines(Paths.get(file)).get(0);
			assertEquals(level, logWindow.getTitle());
			// Only the file's first line is looked for, so a pane that shows more, or other
			// formatting, still passes.
			assertTrue(level + ": " + text, text.contains(first));
		}
	}

	@Test
	public void statusLinesFromTheServiceDriveTheScanState() throws Exception {
		// A MESSAGE= line puts the text after the equals sign on the scan status label.
		SocketServer.sendCommand("MESSAGE=Comunicazione con il server in corso...");
		TestInstall.await(() -> onEdt(() -> EEGuiPanel.scanStatusLabel.getText().equals("Comunicazione con il server in corso...")));

		SocketServer.sendCommand("STATUS=true");
		TestInstall.await(() -> onEdt(() -> EEGuiPanel.scanStatusLabel.getText().equals("In esecuzione...")));
		// While the service reports it is running, the save button is disabled.
		assertFalse(onEdt(() -> button("saveButton").isEnabled()));

		SocketServer.sendCommand("STATUS=false");
		// STATUS=false must both clear the label and enable save again; the wait ends only when
		// both hold.
		TestInstall.await(() -> onEdt(() -> EEGuiPanel.scanStatusLabel.getText().isEmpty() && button("saveButton").isEnabled()));
	}

	/**
	 * field and button read static fields of EEGuiPanel, because a null owner is passed to get.
	 */
	private static JTextField field(String name) {
		return (JTextField) get(null, name);
	}

	private static JButton button(String name) {
		return (JButton) get(null, name);
	}

	/**
	 * Warnings are instance fields, so they are read from the window instance.
	 */
	private static Component warning(String name) {
		return (Component) get(instance(), name);
	}

	private static Object instance() {
		return get(null, "instance");
	}

	/**
	 * A null owner reads a static field declared in EEGuiPanel; otherwise the field must be
	 * declared in the owner's own class, as getDeclaredField does not search superclasses.
	 */
	private static Object get(Object owner, String name) {
		try {
			Field f = (owner == null ? EEGuiPanel.class : owner.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * invokeAndWait blocks until call has run on the event thread; the result goes through an
	 * AtomicReference because the lambda cannot assign a local of this method.
	 */
	private static <T> T onEdt(Callable<T> call) {
		AtomicReference<T> result = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(call.call());
				} catch (Exception e) {
					// The Runnable cannot throw checked exceptions, so they are wrapped here;
					// invokeAndWait then reports the failure as an InvocationTargetException,
					// caught and wrapped again below.
					throw new IllegalStateException(e);
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return result.get();
	}
}
