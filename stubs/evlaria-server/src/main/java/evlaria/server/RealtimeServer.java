/*
 * Serves socket.io clients on a loopback port. An acceptor thread hands each connection to its own
 * daemon thread, which does the websocket handshake, sends the open and connect packets, registers
 * the client and reads frames until the peer closes. Tests emit events, register canned replies
 * and read the packets clients sent.
 */
package evlaria.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the realtime socket server: socket.io protocol 4 over Engine.IO 3 on a websocket
 * (what socket.io-client 1.x speaks), on a loopback port. Only the default namespace, text
 * packets and the websocket transport are served.
 */
public final class RealtimeServer implements AutoCloseable {
    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /** One connected client. */
    public static final class Client {
        public final String sid = UUID.randomUUID().toString();
        public final Map<String, String> query;
        public final Map<String, String> headers;
        private final OutputStream out;

        Client(Map<String, String> query, Map<String, String> headers, OutputStream out) {
            this.query = query;
            this.headers = headers;
            this.out = out;
        }

        synchronized void send(String text) throws IOException {
            byte[] payload = text.getBytes(StandardCharsets.UTF_8);
            out.write(0x81);
            if (payload.length < 126) {
                out.write(payload.length);
            } else if (payload.length < 65536) {
                out.write(126);
                out.write(payload.length >>> 8);
                out.write(payload.length & 0xff);
            } else {
                out.write(127);
                for (int i = 7; i >= 0; i--) out.write((int) ((long) payload.length >>> (8 * i)) & 0xff);
            }
            out.write(payload);
            out.flush();
        }
    }

    private final ServerSocket serverSocket;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> replies = new ConcurrentHashMap<>();
    private volatile boolean closed;

    private RealtimeServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
        Thread acceptor = new Thread(this::acceptLoop, "realtime-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static RealtimeServer start() throws IOException {
        return new RealtimeServer(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
    }

    /** The url a socket.io client connects to. */
    public String url() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    public List<Client> clients() {
        return new ArrayList<>(clients);
    }

    /** Socket.io packets the clients sent (without the Engine.IO "4" prefix), in order. */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    /** Waits until a client has connected; false when none came in time. */
    public boolean awaitClient(long timeout, TimeUnit unit) throws InterruptedException {
        long end = System.nanoTime() + unit.toNanos(timeout);
        while (clients.isEmpty() && System.nanoTime() < end) Thread.sleep(10);
        return !clients.isEmpty();
    }

    /** Sends an event with one JSON argument (given as JSON text) to every connected client. */
    public void emit(String event, String jsonArgument) throws IOException {
        String packet = event(event, jsonArgument);
        for (Client client : clients) client.send(packet);
    }

    /** The socket.io event packet: the event's name and its JSON argument, if any. */
    static String event(String event, String jsonArgument) {
        return "42[" + quote(event) + (jsonArgument == null ? "" : "," + jsonArgument) + "]";
    }

    /** When a client sends the event {@code onEvent}, the server answers it with {@code event} and its JSON argument. */
    public void reply(String onEvent, String event, String jsonArgument) {
        replies.put(onEvent, new String[]{event, jsonArgument});
    }

    /** Closes every client connection (as a server restart would). */
    public void dropClients() {
        for (Client client : clients) {
            try {
                client.out.close();
            } catch (IOException ignored) {
            }
        }
        clients.clear();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        dropClients();
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "realtime-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Client client = null;
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String requestLine = readLine(in);
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            String key = headers.get("sec-websocket-key");
            // Unlike an Engine.IO server, which also serves HTTP long-polling, this stub answers
            // 400 to any request that lacks transport=websocket or a websocket key.
            if (requestLine == null || key == null || !requestLine.contains("transport=websocket")) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept(key) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            client = new Client(query(requestLine.split(" ")[1]), headers, out);
            // The open packet lists no upgrades, so the client stays on this websocket.
            client.send("0{\"sid\":\"" + client.sid + "\",\"upgrades\":[],\"pingInterval\":25000,\"pingTimeout\":60000}");
            client.send("40");
            clients.add(client);
            DataInputStream data = new DataInputStream(in);
            while (!closed) {
                int b0 = data.read();
                if (b0 < 0) return;
                int opcode = b0 & 0x0f;
                int b1 = data.readUnsignedByte();
                long length = b1 & 0x7f;
                if (length == 126) length = data.readUnsignedShort();
                else if (length == 127) length = data.readLong();
                byte[] mask = new byte[4];
                if ((b1 & 0x80) != 0) data.readFully(mask);
                byte[] payload = new byte[(int) length];
                data.readFully(payload);
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                // A close frame just ends the connection here, with no close frame sent back as
                // RFC 6455 asks of a real endpoint.
                if (opcode == 8) return;
                if (opcode == 9) {
                    synchronized (client) {
                        out.write(0x8a);
                        out.write(payload.length);
                        out.write(payload);
                        out.flush();
                    }
                    continue;
                }
                if (opcode != 1) continue;
                onPacket(client, new String(payload, StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
            // the connection ended
        } finally {
            if (client != null) clients.remove(client);
        }
    }

    private void onPacket(Client client, String packet) throws IOException {
        if (packet.startsWith("2")) {
            client.send("3" + packet.substring(1));
        } else if (packet.startsWith("4")) {
            String message = packet.substring(1);
            received.add(message);
            // an event with an ack id ("2<id>[...]") is acknowledged with an empty answer
            if (message.startsWith("2")) {
                int i = 1;
                while (i < message.length() && Character.isDigit(message.charAt(i))) i++;
                // Unlike socket.io, where an acknowledgement carries whatever the server's handler
                // returns, this stub acknowledges every event that has an ack id with no
                // arguments. For example, client text 421["x"] becomes message 21["x"], and the
                // stub answers 431[].
                if (i > 1) client.send("43" + message.substring(1, i) + "[]");
                int name = message.indexOf("[\"");
                String[] reply = name < 0 ? null : replies.get(message.substring(name + 2, message.indexOf('"', name + 2)));
                if (reply != null) client.send(event(reply[0], reply[1]));
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') line.write(c);
        }
        return c < 0 && line.size() == 0 ? null : line.toString("ISO-8859-1");
    }

    private static Map<String, String> query(String target) {
        int q = target.indexOf('?');
        return DriverApiServer.query(q < 0 ? null : target.substring(q + 1));
    }

    private static String accept(String key) {
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key + WS_GUID).getBytes(StandardCharsets.US_ASCII));
            return Base64.getEncoder().encodeToString(sha1);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
