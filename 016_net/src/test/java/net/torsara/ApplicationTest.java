/*
 * Drives the installer end to end. main gets a target directory, a download URL and the arguments
 * for the installed program, and the tests watch the dialog, the directory's files and a marker
 * file. The served jar holds only Marker, whose main writes its arguments to a file named marker
 * in its working directory. The marker's content therefore shows which jar ran, in which directory
 * and with which arguments.
 */
package net.torsara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the installer from its main method against an HTTP server on loopback (needs a display, e.g. Xvfb).
 */
public class ApplicationTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private HttpServer server;

  private String url;

  private byte[] jar;

  @Before
  public void setUp() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort();
    jar = markerJar();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  @Test
  public void downloadsWithProgressReplacesAndStartsTheApplication() throws Exception {
    // Holds the download back until the test has hooked a listener onto the progress bar, so the
    // first text is recorded before any progress arrives.
    CountDownLatch watching = new CountDownLatch(1);
    server.createContext("/app.jar", exchange -> {
      try {
        watching.await(10, TimeUnit.SECONDS);
        exchange.sendResponseHeaders(200, jar.length);
        OutputStream out = exchange.getResponseBody();
        // Sends the jar in at most four pieces with a pause after each, so the bar gets several
        // updates. For example, 1000 bytes give pieces of 251 at offsets 0, 251, 502 and 753, and
        // Math.min trims the last one to 247.
        int piece = jar.length / 4 + 1;
        for (int off = 0; off < jar.length; off += piece) {
          out.write(jar, off, Math.min(piece, jar.length - off));
          out.flush();
          Thread.sleep(150);
        }
      } catch (InterruptedException iex) {
        Thread.currentThread().interrupt();
      }
      exchange.close();
    });
    File dir = tmp.newFolder("app");
    // An existing application.jar with other content, which the download must overwrite.
    Files.write(new File(dir, "application.jar").toPath(), new byte[] {1, 2, 3});

    Application.main(new String[] {dir.getPath(), url + "/app.jar", "first", "second"});
    Application dialog = waitForDialog();
    List<String> texts = Collections.synchronizedList(new ArrayList<String>());
    // Runs on the event thread, where Swing components are read and changed; the bar is the
    // content pane's first component.
    SwingUtilities.invokeAndWait(() -> {
      assertEquals("Installer", dialog.getTitle());
      JProgressBar bar = (JProgressBar) dialog.getContentPane().getComponent(0);
      texts.add(bar.getString());
      bar.addPropertyChangeListener("string", e -> texts.add((String) e.getNewValue()));
    });
    watching.countDown();

    assertEquals("first second", waitForMarker(dir));
    assertArrayEquals(jar, Files.readAllBytes(new File(dir, "application.jar").toPath()));
    // An empty task returns only after the tasks queued before it, so a dispose queued earlier has
    // run before isDisplayable is checked.
    SwingUtilities.invokeAndWait(() -> { });
    assertFalse(dialog.isDisplayable());
    assertEquals("Lade Anwendung...", texts.get(0));
    // The second text must show a percentage from 1 to 99, so 0% or 100% fails here.
    assertTrue(texts.toString(), texts.get(1).matches("Lade Anwendung [1-9]\\d?%"));
    assertEquals("Anwendung wird gestartet...", texts.get(texts.size() - 1));
  }

  @Test
  public void failedDownloadStartsTheOldApplication() throws Exception {
    File dir = tmp.newFolder("old");
    Files.write(new File(dir, "application.jar").toPath(), jar);
    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    // System.err is captured to find the failure message, and the finally block restores it even
    // if the wait fails.
    System.setErr(new PrintStream(captured, true));
    try {
      // No context serves /missing.jar, so the server answers 404 and the old jar in the directory
      // is expected to start.
      Application.main(new String[] {dir.getPath(), url + "/missing.jar", "old"});
      assertEquals("old", waitForMarker(dir));
      // the dialog's dispose was queued before the start: let it run, so the next test finds only its own dialog
      SwingUtilities.invokeAndWait(() -> { });
    } finally {
      System.setErr(err);
    }
    assertTrue(captured.toString().contains("Download failed"));
    assertArrayEquals(jar, Files.readAllBytes(new File(dir, "application.jar").toPath()));
  }

  @Test
  public void secondInstanceOnTheSameDirectoryStopsAtTheLock() throws Exception {
    File dir = tmp.newFolder("locked");
    List<String> installs = new ArrayList<String>();
    for (String name : new String[] {"first", "second"}) {
      InstallHandler handler = new InstallHandler(url, dir, Collections.<String>emptyList());
      // Both handlers use the same directory and run one after the other in this JVM, and only the
      // first may reach its handler, so installs must hold just first.
      handler.addHandler((d, u, c) -> installs.add(name));
      handler.start();
      handler.join(10000);
    }
    assertEquals(Collections.singletonList("first"), installs);
  }

  private static Application waitForDialog() throws Exception {
    // Polls up to 200 times at 50 ms intervals, about 10 seconds, for a showing installer window.
    for (int i = 0; i < 200; i++) {
      for (Window window : Window.getWindows())
        if (window instanceof Application && window.isShowing())
          return (Application) window;
      Thread.sleep(50);
    }
    throw new AssertionError("no installer dialog");
  }

  private static String waitForMarker(File dir) throws Exception {
    File marker = new File(dir, "marker");
    // Waits up to 600 times at 50 ms intervals, about 30 seconds; if the marker never appears,
    // reading it throws.
    for (int i = 0; i < 600 && !marker.exists(); i++)
      Thread.sleep(50);
    return new String(Files.readAllBytes(marker.toPath()), "UTF-8");
  }

  private static byte[] markerJar() throws Exception {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    // Main-Class makes the jar start Marker, and the jar's only entry is Marker's class file,
    // copied from the test classpath.
    manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Marker.class.getName());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (JarOutputStream out = new JarOutputStream(bytes, manifest);
        InputStream in = Marker.class.getResourceAsStream("Marker.class")) {
      out.putNextEntry(new JarEntry("net/torsara/Marker.class"));
      in.transferTo(out);
    }
    return bytes.toByteArray();
  }
}
