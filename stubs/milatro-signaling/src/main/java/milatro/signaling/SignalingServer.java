// Stand-in for the Milatro signaling server: a loopback TLS server speaking the SDK's frames and type codes.
package milatro.signaling;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accepts clients on 127.0.0.1 over TLS (certificate for "localhost"), authenticates them with
 * HS256 access tokens signed by the project's secret, and serves their requests. A frame is the
 * 2-byte magic "MS", a 4-byte length, a 2-byte type code and UTF-8 JSON; the codes are the SDK's,
 * given by name to the constructor. Chat, call and room requests are served by the classes beside
 * this one, which register their handlers here.
 */
public class SignalingServer implements Closeable {

    /** Serves one request type; the request's JSON and the connection it came on. */
    public interface Handler {
        void handle(Connection from, JSONObject request) throws JSONException;
    }

    private static final byte[] MAGIC = {(byte) 0x4D, (byte) 0x53};
    private static final String STORE_PASSWORD = "changeit";

    private final Map<String, Short> codes;
    private final Map<Short, String> names = new HashMap<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    final String apiKey;
    private final String secret;
    final int projectId = 1;
    private final AtomicInteger connectionIds = new AtomicInteger();
    final AtomicInteger ids = new AtomicInteger();

    final List<Connection> connections = new CopyOnWriteArrayList<>();
    final Map<String, String> displayNames = new ConcurrentHashMap<>();
    final Map<String, JSONObject> attributes = new ConcurrentHashMap<>();
    /** Push package names the project has configured, and the tokens registered per user. */
    final List<String> pushPackages = new CopyOnWriteArrayList<>();
    final Map<String, List<String>> pushTokens = new ConcurrentHashMap<>();
    final JSONArray iceServers = new JSONArray();

    private SSLServerSocket serverSocket;
    private volatile boolean closed;
    public final ChatService chat;
    public final CallService calls;
    public final RoomService rooms;

    public SignalingServer(Map<String, Short> codes, String apiKey, String secret) {
        this.codes = codes;
        for (Map.Entry<String, Short> e : codes.entrySet()) {
            names.put(e.getValue(), e.getKey());
        }
        this.apiKey = apiKey;
        this.secret = secret;
        on("AUTHEN", this::authenticate);
        on("PING", (c, r) -> { });
        on("PUSH_DEVICE_TOKEN_REGISTER", this::registerPush);
        on("PUSH_DEVICE_TOKEN_UNREGISTER", this::unregisterPush);
        on("CUSTOM_MESSAGE", this::customMessage);
        on("CHANGE_ATTRIBUTE", this::changeAttribute);
        chat = new ChatService(this);
        calls = new CallService(this);
        rooms = new RoomService(this);
    }

    public void on(String type, Handler handler) {
        handlers.put(type, handler);
    }

    /** Binds a free loopback port and starts accepting; returns the port. */
    public int start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = SignalingServer.class.getResourceAsStream("server.p12")) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "signaling-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        Thread pinger = new Thread(this::pingLoop, "signaling-ping");
        pinger.setDaemon(true);
        pinger.start();
        return serverSocket.getLocalPort();
    }

    /**
     * Makes this JVM trust the stand-in's certificate, as a device would after installing its
     * authority: sets javax.net.ssl.trustStore to a copy of the trust store.
     */
    public static void trustCertificate() throws IOException {
        File file = File.createTempFile("milatro-trust", ".p12");
        file.deleteOnExit();
        try (InputStream in = SignalingServer.class.getResourceAsStream("trust.p12")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = serverSocket.accept();
                Connection connection = new Connection(socket, connectionIds.incrementAndGet());
                connections.add(connection);
                Thread reader = new Thread(connection::readLoop, "signaling-conn-" + connection.id);
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                if (!closed) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Keeps idle clients from closing the socket: every 20 s each signed-in one gets a PING. */
    private void pingLoop() {
        while (!closed) {
            try {
                Thread.sleep(20000);
            } catch (InterruptedException e) {
                return;
            }
            for (Connection c : connections) {
                if (c.userId != null) {
                    c.send("PING", new JSONObject());
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
        if (serverSocket != null) {
            serverSocket.close();
        }
        for (Connection c : connections) {
            c.close();
        }
    }

    // ---- administration, as the project's own servers would do it

    /** An HS256 access token of this project for userId, valid for ttlSeconds (negative: expired). */
    public String token(String userId, long ttlSeconds) {
        JSONObject header = new JSONObject();
        JSONObject payload = new JSONObject();
        try {
            header.put("alg", "HS256").put("typ", "JWT").put("cty", "milatro-api;v=1");
            payload.put("jti", apiKey + "-" + System.nanoTime()).put("iss", apiKey)
                    .put("exp", System.currentTimeMillis() / 1000 + ttlSeconds).put("userId", userId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String signingInput = base64(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + base64(payload.toString().getBytes(StandardCharsets.UTF_8));
        return signingInput + "." + base64(hmac(signingInput));
    }

    public void setDisplayName(String userId, String name) {
        displayNames.put(userId, name);
    }

    /** The name set for userId, or "" when none is. */
    String displayName(String userId) {
        return displayNames.getOrDefault(userId, "");
    }

    public void addPushPackage(String packageName) {
        pushPackages.add(packageName);
    }

    public List<String> pushTokens(String userId) {
        List<String> tokens = pushTokens.get(userId);
        return tokens != null ? new ArrayList<>(tokens) : new ArrayList<String>();
    }

    public JSONObject attributes(String userId) {
        return attributes.get(userId);
    }

    /** Publishes a topic message to every connection of userId. */
    public void publishTopic(String userId, JSONObject message) throws JSONException {
        JSONObject body = new JSONObject().put("message", new JSONObject(message.toString()).put("userId", userId));
        sendToUser(userId, "SUBSCRIBE_FROM_SERVER", body);
    }

    /** Drops every socket of userId, as a server restart or a network loss would. */
    public void dropConnections(String userId) {
        for (Connection c : connections) {
            if (userId.equals(c.userId)) {
                c.close();
            }
        }
    }

    public boolean isOnline(String userId) {
        return !connectionsOf(userId).isEmpty();
    }

    List<Connection> connectionsOf(String userId) {
        List<Connection> list = new ArrayList<>();
        for (Connection c : connections) {
            if (userId != null && userId.equals(c.userId)) {
                list.add(c);
            }
        }
        return list;
    }

    /** Sends to every connection of userId; false when the user has none. */
    boolean sendToUser(String userId, String type, JSONObject body) {
        List<Connection> list = connectionsOf(userId);
        for (Connection c : list) {
            c.send(type, body);
        }
        return !list.isEmpty();
    }

    // ---- token checking, with the result codes the SDK knows

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private byte[] hmac(String input) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(input.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 0 and the token's payload, or the AUTHEN result code of what is wrong with it. */
    Object[] checkToken(String token) {
        if (token == null || token.isEmpty()) {
            return new Object[]{1, null};
        }
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return new Object[]{3, null};
        }
        JSONObject header;
        JSONObject payload;
        try {
            header = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
            payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            return new Object[]{2, null};
        }
        if (!"HS256".equals(header.optString("alg"))) {
            return new Object[]{4, null};
        }
        if (!apiKey.equals(payload.optString("iss"))) {
            return new Object[]{5, null};
        }
        if (!java.security.MessageDigest.isEqual(hmac(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]))) {
            return new Object[]{10, null};
        }
        if (payload.optLong("exp") < System.currentTimeMillis() / 1000) {
            return new Object[]{6, null};
        }
        if (payload.optString("userId").isEmpty()) {
            return new Object[]{7, null};
        }
        return new Object[]{0, payload};
    }

    // ---- session requests

    private void authenticate(Connection c, JSONObject request) throws JSONException {
        Object[] checked = checkToken(request.optString("accesstoken", null));
        int r = (Integer) checked[0];
        JSONObject reply = c.reply(request, r);
        if (r == 0) {
            String userId = ((JSONObject) checked[1]).getString("userId");
            c.userId = userId;
            c.deviceId = request.optString("deviceId");
            reply.put("userId", userId);
            reply.put("displayName", displayName(userId));
            reply.put("projectId", projectId);
            reply.put("connectionId", c.id);
            reply.put("chatAgent", c.chatAgent());
            if (iceServers.length() > 0) {
                reply.put("ice_servers", iceServers);
            }
        }
        c.send("AUTHEN", reply);
    }

    private void registerPush(Connection c, JSONObject request) throws JSONException {
        int r = 1;
        if (pushPackages.contains(request.optString("packageName"))) {
            List<String> tokens = pushTokens.computeIfAbsent(c.userId, k -> new CopyOnWriteArrayList<>());
            if (request.optBoolean("deleteOthers")) {
                tokens.clear();
            }
            String token = request.getString("deviceToken");
            r = tokens.contains(token) ? 2 : 0;
            if (r == 0) {
                tokens.add(token);
            }
        }
        c.send("PUSH_DEVICE_TOKEN_REGISTER", c.reply(request, r));
    }

    private void unregisterPush(Connection c, JSONObject request) throws JSONException {
        int r = 1;
        if (pushPackages.contains(request.optString("packageName"))) {
            List<String> tokens = pushTokens.get(request.optString("userId", c.userId));
            r = tokens != null && tokens.remove(request.getString("deviceToken")) ? 0 : 2;
        }
        // The reply names whose token it was, since pending unregisters may be for earlier users.
        c.send("PUSH_DEVICE_TOKEN_UNREGISTER", c.reply(request, r)
                .put("projectId", request.optInt("projectId")).put("userId", request.optString("userId")));
    }

    private void customMessage(Connection c, JSONObject request) throws JSONException {
        JSONObject push = new JSONObject().put("fromUser", c.userId).put("message", request.get("message"));
        boolean delivered = sendToUser(request.getString("toUser"), "CUSTOM_MESSAGE_FROM_SERVER", push);
        JSONObject reply = c.reply(request, delivered ? 0 : 1);
        if (!delivered) {
            reply.put("message", "The user is not online.");
        }
        c.send("CUSTOM_MESSAGE", reply);
    }

    private void changeAttribute(Connection c, JSONObject request) throws JSONException {
        JSONObject attrs = attributes.computeIfAbsent(c.userId, k -> new JSONObject());
        attrs.put(request.getString("attribute"), request.opt("value"));
        c.send("CHANGE_ATTRIBUTE", c.reply(request, 0));
    }

    /** Users the live-chat service treats as agents, and live-chat customers with their portal key. */
    final List<String> agents = new CopyOnWriteArrayList<>();
    final Map<String, String> customers = new ConcurrentHashMap<>();

    /** One client socket and the user it authenticated as. */
    public class Connection {
        final Socket socket;
        final int id;
        volatile String userId;
        volatile String deviceId;
        private final OutputStream out;
        private final DataInputStream in;

        Connection(Socket socket, int id) throws IOException {
            this.socket = socket;
            this.id = id;
            this.out = socket.getOutputStream();
            this.in = new DataInputStream(socket.getInputStream());
        }

        boolean chatAgent() {
            return agents.contains(userId);
        }

        /** A reply to request: its requestId and the result code r. */
        JSONObject reply(JSONObject request, int r) throws JSONException {
            return new JSONObject().put("r", r).put("requestId", request.optInt("requestId"));
        }

        synchronized void send(String type, JSONObject body) {
            Short code = codes.get(type);
            if (code == null) {
                throw new IllegalArgumentException("no code for " + type);
            }
            byte[] json = body.toString().getBytes(StandardCharsets.UTF_8);
            ByteBuffer frame = ByteBuffer.allocate(8 + json.length);
            frame.put(MAGIC).putInt(json.length).putShort(code).put(json);
            try {
                out.write(frame.array());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void readLoop() {
            try {
                while (!socket.isClosed()) {
                    byte[] magic = new byte[2];
                    in.readFully(magic);
                    int length = in.readInt();
                    short code = in.readShort();
                    byte[] json = new byte[Math.max(length, 0)];
                    in.readFully(json);
                    String type = names.get(code);
                    Handler handler = type != null ? handlers.get(type) : null;
                    if (handler == null || (userId == null && !"AUTHEN".equals(type))) {
                        continue;
                    }
                    JSONObject request = json.length > 0 ? new JSONObject(new String(json, StandardCharsets.UTF_8)) : new JSONObject();
                    try {
                        handler.handle(this, request);
                    } catch (JSONException | RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException | JSONException e) {
                // the client went away
            } finally {
                close();
            }
        }

        void close() {
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
