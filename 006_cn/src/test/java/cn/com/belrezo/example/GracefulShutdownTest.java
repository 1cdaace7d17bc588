/*
 * Launches the example host as a child JVM with the current class path, reads its merged output
 * until the process exits, and sends SIGTERM as soon as the startup line appears. It then checks
 * that the shutdown log lines occur in the expected order.
 */
package cn.com.belrezo.example;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * Starts the example host in its own JVM, stops it with SIGTERM and reads the order of the steps
 * the graceful shutdown hook logs.
 */
public class GracefulShutdownTest {

    @Test
    public void shutdownHookRunsItsStepsInOrder() throws Exception {
        List<String> command = new ArrayList<>();
        // Uses the same Java installation as the running test.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            // Copies only module-opening and agent flags from the current JVM, so the child runs
            // under the same access rules and agents.
            if (arg.startsWith("--add-opens") || arg.startsWith("-javaagent")) {
                command.add(arg);
            }
        }
        // Keeps devtools from restarting the application in a new class loader.
        command.add("-Dspring.devtools.restart.enabled=false");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(ExampleApplication.class.getName());
        // A separate free port so the child does not clash with a server the other tests may have
        // running.
        command.add("--server.port=" + ExampleApplicationTest.freePort());
        command.add("--duiba.securitymanager.enable=false");
        // stderr is merged into stdout so every log line arrives on one stream, in order.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<>();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // Reading continues to end of stream, so lines logged by the shutdown hook after
            // SIGTERM are collected until the process exits.
            while ((line = out.readLine()) != null) {
                lines.add(line);
                // logged once run listeners have finished, so after the hook is in place
                if (line.contains("Started ExampleApplication in")) {
                    process.toHandle().destroy(); // SIGTERM, output stays readable
                }
            }
        } finally {
            // Gives the child at most 60 seconds to finish, then kills it forcibly.
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
        String log = String.join("\n", lines);
        // indexOf returns -1 for a missing line; begin must be at least 0, and the strict chain
        // fails if any later step is missing or out of order.
        int begin = log.indexOf("begin to shutdown server...");
        int monitorOff = log.indexOf("disable /monitor/check");
        int eureka = log.indexOf("unregister from eureka-server");
        int spring = log.indexOf("clean up spring");
        int drain = log.indexOf("sleep 6 seconds to wait nginx/ribbon check");
        int done = log.indexOf("shutdown server finished successfully");
        assertTrue(log, 0 <= begin && begin < monitorOff && monitorOff < eureka && eureka < spring && spring < drain && drain < done);
    }
}
