package com.sylalia.mydiskbackup.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sylalia.mydiskbackup.Workspace;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import webdav.server.WebDavServer;

/**
 * Starts the account server on loopback (alice with 100 MB, bob with 1 MB, both with password
 * "secret") and drives the program's windows as a user would.
 */
public abstract class GuiTestSupport {

	static WebDavServer server;
	static File storage;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		// A first mouse event made on the event thread while the toolkit thread makes one for the
		// pointer crossing a new window deadlocks them (class set-up against the AWT lock): make it first.
		Class.forName(MouseEvent.class.getName());
		storage = Files.createTempDirectory("mydisk").toFile();
		server = new WebDavServer(storage);
		server.addAccount("alice", "secret", 100);
		server.addAccount("bob", "secret", 1);
		String url = "https://127.0.0.1:" + server.start(0) + "/";
		System.setProperty("mydisk.url", url);
		System.setProperty("backupservice.url", url);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) w.dispose();
		});
	}

	/** A home folder of its own holding the given workspace; user.home points at it. */
	File home(String user, String... sources) throws Exception {
		File home = tmp.newFolder();
		System.setProperty("user.home", home.getPath());
		Workspace workspace = new Workspace();
		workspace.username = user;
		workspace.password = user == null ? null : "secret";
		for (String source : sources) workspace.fromURLs.add(source);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(home, ".myDiskBackup.bin")))) {
			out.writeObject(workspace);
		}
		return home;
	}

	/** The main window as the program opens it for settings. */
	MyDiskBackupUI openMainWindow(String user, String... sources) throws Exception {
		home(user, sources);
		MyDiskBackupUI ui = new MyDiskBackupUI();
		ui.openWorkspace();
		ui.init();
		return ui;
	}

	/** Runs the program's main in a JVM of its own, pressing the named button, and returns its exit code. */
	static int runProgram(File home, String button) throws Exception {
		Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
				"-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
				"-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
				"-Dmydisk.url=" + System.getProperty("mydisk.url"), "-Dbackupservice.url=" + System.getProperty("mydisk.url"),
				PressingStart.class.getName(), button).inheritIO().start();
		assertTrue("the program exits", program.waitFor(60, TimeUnit.SECONDS));
		return program.exitValue();
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
		while (!condition.call()) {
			if (System.nanoTime() > end) fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> List<T> find(Container in, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<>();
		for (Component c : in instanceof JMenu ? ((JMenu) in).getMenuComponents() : in.getComponents()) {
			if (type.isInstance(c) && test.test((T) c)) found.add((T) c);
			if (c instanceof Container) found.addAll(find((Container) c, type, test));
		}
		return found;
	}

	/** Waits for a showing window of the type and returns it. */
	static <T extends Window> T window(Class<T> type) throws Exception {
		List<T> showing = new ArrayList<>();
		waitFor(type.getSimpleName(), () -> {
			for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing()) showing.add(type.cast(w));
			return !showing.isEmpty();
		});
		return showing.get(0);
	}

	static void click(Container in, String text) throws Exception {
		List<AbstractButton> buttons = find(in, AbstractButton.class, b -> text.equals(b.getText()));
		assertEquals(text, 1, buttons.size());
		SwingUtilities.invokeAndWait(() -> buttons.get(0).doClick());
	}

	/** A mouse press at x, y inside the component, as the main window listens for it. */
	static void press(Component c, int x, int y) throws Exception {
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	/** The picture the main window shows at the given place (info, runBackup, back). */
	static Picture picture(MyDiskBackupUI ui, int x, int y) {
		List<Picture> at = find(ui.getContentPane(), Picture.class, p -> p.getX() == x && p.getY() == y);
		assertEquals(1, at.size());
		return at.get(0);
	}
}
