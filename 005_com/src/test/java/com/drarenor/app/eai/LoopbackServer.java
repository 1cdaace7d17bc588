/*
 * Accepts connections on an ephemeral loopback port in a daemon thread and serves each on its own
 * thread. Each connection gets one request head and body read, then either the canned reply for
 * its path (or a bare 200 with {}) or a reset, and is then closed. A request is queued under its
 * path only after the reply has been flushed, or just before the reset, so a take that returns it
 * means the client has already had its answer. The answer table, the request queues and the reset
 * counter are shared by the test thread and the connection threads, hence the concurrent maps and
 * the atomic counter.
 */
package com.drarenor.app.eai;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loopback HTTP/1.1 server for the example and the tests: keeps each request by path, answers
 * from a table set per path (header names are sent as given), and can reset the next
 * connections after reading their request.
 */
public class LoopbackServer implements Closeable {

    /**
     * Header names are stored lower-cased, so look them up that way; the body is set once the head
     * is parsed.
     */
    public static class Request {
        public final String path;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public String body;

        Request(String path) {
            this.path = path;
        }
    }

    private final ServerSocket serverSocket;
    private final Map<String, BlockingQueue<Request>> requests = new ConcurrentHashMap<>();
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final AtomicInteger resets = new AtomicInteger();

    public LoopbackServer() throws IOException {
        // Port 0 picks a free port; the socket binds only to the loopback address, with a backlog
        // of 50.
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "loopback-server");
        // A daemon thread, so it never keeps the JVM alive; closing the socket ends its loop.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String url() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    /** Answers requests for path with the status, the header name/value pairs and the body. */
    public void answer(String path, int status, String body, String... headerPairs) {
        // The reason phrase is always X; only the status code varies.
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " X\r\n");
        // headerPairs is read two at a time, name then value.
        for (int i = 0; i < headerPairs.length; i += 2) {
            head.append(headerPairs[i]).append(": ").append(headerPairs[i + 1]).append("\r\n");
        }
        // Content-Length counts UTF-8 bytes, not chars: {"received":true} gives 17.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        head.append("Content-Type: application/json\r\nContent-Length: ").append(bytes.length)
                .append("\r\nConnection: close\r\n\r\n").append(body);
        // A later call for the same path replaces the earlier answer.
        answers.put(path, head.toString());
    }

    /** The next n connections are reset (RST) once their request is read. */
    public void resetNext(int n) {
        // Sets the count rather than adding to it.
        resets.set(n);
    }

    /** Waits up to 10 s for the next request to path; null when none came. */
    public Request take(String path) throws InterruptedException {
        // The queue is created on demand, so a take made before the request arrives waits on the
        // same queue that handle fills.
        return queue(path).poll(10, TimeUnit.SECONDS);
    }

    public int count(String path) {
        return queue(path).size();
    }

    private BlockingQueue<Request> queue(String path) {
        // computeIfAbsent on the concurrent map makes the test thread and a connection thread get
        // one shared queue even when they ask at once.
        return requests.computeIfAbsent(path, p -> new LinkedBlockingQueue<>());
    }

    private void accept() {
        // Closing the server makes accept throw, which ends the thread through the return below.
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> handle(socket), "loopback-connection").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] lines = readHead(in).split("\r\n");
            // The second token of the request line is the path: "POST /dap/log HTTP/1.1" gives
            // /dap/log, with any query string kept.
            String path = lines[0].split(" ")[1];
            Request request = new Request(path);
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                request.headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
            }
            // Without a Content-Length the body is empty; only length-delimited bodies are read.
            byte[] body = new byte[Integer.parseInt(request.headers.getOrDefault("content-length", "0"))];
            // read may return fewer bytes than asked, so it loops until the body is full or the
            // stream ends.
            for (int off = 0, n; off < body.length && (n = in.read(body, off, body.length - off)) > 0; off += n) {
            }
            request.body = new String(body, StandardCharsets.UTF_8);
            // The previous count decides, and it never drops below zero: after resetNext(2),
            // counts 2 then 1 reset the first two connections, and 0 lets the third be answered.
            if (resets.getAndUpdate(r -> Math.max(0, r - 1)) > 0) {
                // A zero linger makes the close at the end of the try send RST instead of a normal
                // FIN.
                s.setSoLinger(true, 0);
                queue(path).add(request);
                return;
            }
            OutputStream out = s.getOutputStream();
            // Paths with no answer set get 200 with an empty JSON object.
            out.write(answers.getOrDefault(path, "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}").getBytes(StandardCharsets.UTF_8));
            out.flush();
            queue(path).add(request);
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        int matched = 0;
        while ((b = in.read()) >= 0) {
            head.write(b);
            // matched counts how much of \r\n\r\n has arrived: even counts expect \r and odd ones
            // \n. A wrong byte restarts at 1 if it is \r, else at 0, so \r\r leaves 1 and \r\n\n
            // leaves 0.
            matched = b == (matched % 2 == 0 ? '\r' : '\n') ? matched + 1 : (b == '\r' ? 1 : 0);
            if (matched == 4) {
                String text = new String(head.toByteArray(), StandardCharsets.UTF_8);
                // Drops the four-byte blank-line terminator; the body stays unread in the stream.
                return text.substring(0, text.length() - 4);
            }
        }
        throw new IOException("connection closed before the request head");
    }

    @Override
    public void close() throws IOException {
        // Only the listening socket closes; connections already accepted finish on their own
        // threads.
        serverSocket.close();
    }
}
