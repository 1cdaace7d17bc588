package it.oberon.eem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import it.oberon.eem.file.FileManager;

/**
 * The install folder the tests run in (the surefire working directory, as the program takes it),
 * and the window or service end of the loopback sockets.
 */
public final class TestInstall {

	/** An install folder with empty Resources/ and bin/, as the installer leaves it. */
	public static void fresh() throws IOException {
		for (String dir : new String[] { "Resources", "bin", "service" }) {
			Path path = Paths.get(dir);
			if (Files.exists(path)) {
				try (Stream<Path> files = Files.walk(path)) {
					files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
			}
			Files.createDirectories(path);
		}
	}

	public static Properties config() throws IOException {
		return FileManager.loadProperties("Resources/Explorer/config/configuration.ini");
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}

	/** Collects the one-line commands sent to a loopback port (30006: window, 30007: service). */
	public static final class Listener extends Thread {

		private final ServerSocket server;
		private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

		public Listener(int port) throws IOException {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			while (true) {
				try (Socket s = server.accept()) {
					lines.add(String.valueOf(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine()));
				} catch (IOException e) {
					return;
				}
			}
		}

		/** The next command, skipping status lines (STATUS..., MESSAGE=...). */
		public String next() throws InterruptedException {
			for (String line; (line = lines.poll(30, TimeUnit.SECONDS)) != null;) {
				if (!line.startsWith("STATUS") && !line.startsWith("MESSAGE")) return line;
			}
			throw new AssertionError("no line");
		}

		public void close() throws IOException {
			server.close();
		}
	}
}
