// Stand-in for the glucose SDK's cloud (POST /SDK/v1/getSDKAuth and /SDK/v1/sendData): it issues no
// access, so every auth request is refused, and so is every upload, since no token was issued.
package glucosecloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GlucoseCloudServer implements Closeable {
    private final HttpServer server;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    /** Listens on the loopback address; port 0 picks a free port. */
    public GlucoseCloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/SDK/v1/getSDKAuth", ex -> answer(ex, "accessKey", "01", "access key not accepted"));
        server.createContext("/SDK/v1/sendData", ex -> answer(ex, "accessToken", "02", "access token not valid"));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The requests answered so far, each as its path, a space and its body. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /**
     * A POST whose JSON names the credential gets 401 with the refusal; anything else is a bad
     * request.
     */
    private void answer(HttpExchange ex, String credential, String code, String message) throws IOException {
        String body = read(ex.getRequestBody());
        received.add(ex.getRequestURI().getPath() + " " + body);
        int status = 401;
        if (!"POST".equals(ex.getRequestMethod())) {
            status = 405;
            code = "03";
            message = "POST only";
        } else if (!body.contains("\"" + credential + "\"")) {
            status = 400;
            code = "03";
            message = "no " + credential;
        }
        byte[] reply = ("{\"statusCode\":\"" + code + "\",\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        return buf.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the stand-in on the given port (default 5000) until the process is stopped. */
    public static void main(String[] args) throws IOException {
        GlucoseCloudServer cloud = new GlucoseCloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
        System.out.println("glucose cloud stand-in at " + cloud.url());
    }
}
