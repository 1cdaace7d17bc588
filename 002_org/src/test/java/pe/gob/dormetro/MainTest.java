/*
 * Runs Main in a separate JVM, using this JVM's java binary and class path and a fresh empty
 * working folder. It then checks the exit code, both output streams and that no file was written.
 * The second test loads the log writer inside this JVM.
 */
package pe.gob.dormetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program as built, with its hidden strings as they are (blank): the request cannot be made
 * and the log writer cannot start.
 */
public class MainTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void mainPrintsTheRequestFailureThenStopsInTheLogWriter() throws Exception {
        File out = dir.newFile("out.txt");
        File err = dir.newFile("err.txt");
        File work = dir.newFolder("work");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName())
                .directory(work).redirectOutput(out).redirectError(err).start();
        // The 60-second bound makes waitFor return false if the child still runs, failing the test
        // instead of hanging it.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String stdout = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        String stderr = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
        // The standard launcher exits with 1 when main ends with an uncaught throwable.
        assertEquals(1, p.exitValue());
        // the part's own CookieSpecRegistries comes first and registers a blank id
        assertTrue(stdout, stdout.contains("ID may not be null"));
        assertTrue(stderr, stderr.contains("java.lang.ExceptionInInitializerError")
                && stderr.contains("at pe.gob.dormetro.Logs.<clinit>"));
        // An empty working folder shows that no log file was created.
        assertEquals(0, work.list().length);
    }

    @Test
    public void logWriterFailsToInitialiseWithoutTheSystemPropertyName() {
        try {
            // Only the first use of Logs in this JVM gives ExceptionInInitializerError; any later
            // use gets NoClassDefFoundError.
            Logs.saveLogToFile("message", "suffix");
            fail("the log writer started");
        } catch (ExceptionInInitializerError e) {
            assertTrue(e.getCause() instanceof NullPointerException);
        }
    }
}
