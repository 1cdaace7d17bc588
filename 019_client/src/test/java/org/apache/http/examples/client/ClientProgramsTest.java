/*
 * Runs the example client programs against a local server started once for the class, then checks
 * what they print. The output contains the JSON payload, answer lines starting with eight >
 * characters, and a status marker line. printed captures standard output around a call, and answer
 * picks the first answer line out of it.
 */
package org.apache.http.examples.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import clientapi.server.ClientApiServer;

/** Runs each call against the stand-in server on loopback, at the ports the programs name (car.host/faceApi.host = 127.0.0.1, see pom). */
public class ClientProgramsTest {

    private static ClientApiServer server;
    /**
     * Resolved against the working directory, so the tests must run from the module root.
     */
    private static final String FACE = new File("src/test/resources/face.png").getPath();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // The server listens on loopback at the three ports the programs call.
        server = ClientApiServer.start("127.0.0.1", 8099, 9210, 9310);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the call and gives back the lines it printed. */
    private static List<String> printed(ThrowingRunnable call) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            call.run();
        } finally {
            // Restored in finally so that a failing call does not leave standard output redirected
            // for later tests.
            System.setOut(old);
        }
        String out = buf.toString("UTF-8");
        // The captured text is also echoed to the real output so that it still shows in the test
        // log.
        old.print(out);
        // \R splits on any kind of line break.
        return Arrays.asList(out.split("\\R"));
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    private static String answer(List<String> lines) {
        // The marker ">>>>200>>>>" has only four > before the digits, so it is never taken for an
        // answer line. The fallback text makes a failed assertion show that no answer was printed.
        return lines.stream().filter(l -> l.startsWith(">>>>>>>>")).findFirst().orElse("no answer printed");
    }

    @Test
    public void mainPostsTheImageAndPrintsPayloadAndAnswer() throws Exception {
        List<String> out = printed(() -> org.apache.http.examples.client.Test.main(new String[] {FACE}));
        String b64 = Base64.getEncoder().encodeToString(Files.readAllBytes(new File(FACE).toPath()));
        // The payload line must hold the whole file as standard Base64 in the pic_base64 field.
        assertTrue(out.contains("{\"pic_base64\":\"" + b64 + "\",\"key\":\"API_KEY_PLACEHOLDER\"}"));
        String answer = answer(out);
        assertTrue(answer, answer.contains("\"width\":24") && answer.contains("\"height\":32"));
        assertTrue(out.contains(">>>>200>>>>"));
    }

    @Test
    public void faceCallToTheLanServerPrintsTheAnswerButNotThePayload() throws Exception {
        List<String> out = printed(() -> org.apache.http.examples.client.Test.t7(FACE));
        assertTrue(answer(out).contains("\"width\":24"));
        assertFalse(out.stream().anyMatch(l -> l.contains("pic_base64")));
    }

    @Test
    public void refusedPostPrintsNoAnswerButStillTheMarker() throws Exception {
        File notImage = tmp.newFile("note.txt");
        Files.write(notImage.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        List<String> out = printed(() -> org.apache.http.examples.client.Test.t8(notImage.getPath()));
        // A text file gets no answer line, yet the status marker is still printed.
        assertFalse(out.stream().anyMatch(l -> l.startsWith(">>>>>>>>")));
        assertTrue(out.contains(">>>>200>>>>"));
    }

    @Test
    public void clientFormLoginMainPostsTheSession() throws Exception {
        List<String> out = printed(() -> ClientFormLogin.main(new String[0]));
        assertTrue(answer(out).contains("\"session_id\":\"\""));
    }

    @Test
    public void loginCallIsAccepted() throws Exception {
        // t3 prints a bare ">>>>>>>>" only when the server answers 200 (the stand-in refuses a login without uid/pd)
        assertTrue(printed(org.apache.http.examples.client.Test::t3).contains(">>>>>>>>"));
    }

    @Test
    public void reviewCallPrintsTheAnswer() throws Exception {
        assertTrue(answer(printed(org.apache.http.examples.client.Test::t6)).contains("\"reviews\":[]"));
    }

    @Test
    public void imageBase64IsTheWholeFile() throws Exception {
        byte[] data = new byte[70000];
        // A fixed seed makes the 70000 bytes the same on every run while covering arbitrary byte
        // values, and decoding must give back every byte.
        new java.util.Random(7).nextBytes(data);
        File f = tmp.newFile("blob.bin");
        Files.write(f.toPath(), data);
        assertArrayEquals(data, Base64.getDecoder().decode(org.apache.http.examples.client.Test.getImgBase64Str(f.getPath())));
    }
}
