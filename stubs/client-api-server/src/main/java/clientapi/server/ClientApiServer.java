// Stand-in for the car and face-API servers that 019_client posts JSON to: answers each post from what it receives.
package clientapi.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Serves the four endpoints on each given port of one host: the programs fix the ports, not the paths per port. */
public final class ClientApiServer {

    private final List<HttpServer> servers = new ArrayList<>();

    public static ClientApiServer start(String host, int... ports) throws IOException {
        ClientApiServer s = new ClientApiServer();
        try {
            for (int port : ports) {
                HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
                server.createContext("/", s::handle);
                server.start();
                s.servers.add(server);
            }
        } catch (IOException e) {
            s.stop();
            throw e;
        }
        return s;
    }

    public void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            if (!"POST".equals(ex.getRequestMethod())) throw new Refusal(405, "POST only");
            JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = answer(ex.getRequestURI().getPath(), in);
        } catch (JSONException e) {
            status = 400;
            answer = new JSONObject().put("error", "bad JSON: " + e.getMessage());
        } catch (Refusal e) {
            status = e.status;
            answer = new JSONObject().put("error", e.getMessage());
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject answer(String path, JSONObject in) throws Refusal {
        switch (path) {
            case "/faceApi/services/personInfo": {
                byte[] pic;
                try {
                    pic = Base64.getMimeDecoder().decode(in.optString("pic_base64"));
                } catch (IllegalArgumentException e) {
                    throw new Refusal(400, "pic_base64 is not Base64");
                }
                BufferedImage img;
                try {
                    img = ImageIO.read(new ByteArrayInputStream(pic));
                } catch (IOException e) {
                    img = null;
                }
                if (img == null) throw new Refusal(415, "pic_base64 holds no readable image");
                return new JSONObject().put("bytes", pic.length).put("width", img.getWidth())
                    .put("height", img.getHeight()).put("persons", new JSONArray());
            }
            case "/car/result/surveillance/fetch":
                if (in.optString("uid").isEmpty() || in.optString("pd").isEmpty()) throw new Refusal(401, "uid and pd required");
                return new JSONObject().put("uid", in.getString("uid")).put("time", in.optString("time"))
                    .put("results", new JSONArray());
            case "/car/constant":
                return new JSONObject().put("session_id", in.optString("session_id")).put("constants", new JSONObject());
            case "/car/surveillance/getReviewSurExt":
                return new JSONObject().put("flag", in.optString("flag")).put("reviews", new JSONArray());
            default:
                throw new Refusal(404, "no such endpoint: " + path);
        }
    }

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Args: ports (default 8099 9210 9310, the programs' own); -Dclient.api.host sets the address (default 127.0.0.1). */
    public static void main(String[] args) throws IOException {
        int[] ports = args.length == 0 ? new int[] {8099, 9210, 9310}
            : java.util.Arrays.stream(args).mapToInt(Integer::parseInt).toArray();
        String host = System.getProperty("client.api.host", "127.0.0.1");
        start(host, ports);
        System.out.println("client API stand-in on " + host + " ports " + java.util.Arrays.toString(ports));
    }
}
