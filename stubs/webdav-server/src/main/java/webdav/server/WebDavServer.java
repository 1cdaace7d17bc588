// Stand-in for the myDisk account server: HTTPS WebDAV (PROPFIND, MKCOL, PUT, DELETE) under /<user>/ with basic auth, and the backup listing /web/backup_api.php built from the stored files.
package webdav.server;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Keeps each account's files in a folder of its own under the storage root. The TLS key and its
 * self-signed certificate (localhost, 127.0.0.1) are in webdav-server.p12 (password "changeit"),
 * which clients use as their trust store.
 */
public final class WebDavServer {

    private static final long MB = 1024 * 1024;
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private final File root;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Long> quotas = new ConcurrentHashMap<>();
    private HttpsServer server;

    public WebDavServer(File root) {
        this.root = root;
    }

    /** An account with its home collection /user/ and room for quotaMB megabytes. */
    public void addAccount(String user, String password, long quotaMB) {
        passwords.put(user, password);
        quotas.put(user, quotaMB * MB);
        new File(root, user).mkdirs();
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and returns the port. */
    public int start(int port) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = WebDavServer.class.getResourceAsStream("webdav-server.p12")) {
            keys.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::dav).setAuthenticator(new BasicAuthenticator("myDisk") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return password.equals(passwords.get(user));
            }
        });
        server.createContext("/web/backup_api.php", this::listing);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void dav(HttpExchange ex) throws IOException {
        try {
            // getPath also takes the absolute form "https://host:port/path" of the request line.
            String path = ex.getRequestURI().getPath();
            String user = ex.getPrincipal().getUsername();
            File file = new File(root, path);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!(path + "/").startsWith("/" + user + "/")) {
                send(ex, 403, null, null);
                return;
            }
            switch (ex.getRequestMethod()) {
                case "PROPFIND":
                    propfind(ex, path, file);
                    break;
                case "MKCOL":
                    send(ex, file.exists() ? 405 : file.getParentFile().isDirectory() && file.mkdir() ? 201 : 409, null, null);
                    break;
                case "PUT":
                    if (!file.getParentFile().isDirectory() || file.isDirectory()) {
                        send(ex, 409, null, null);
                    } else if (used(new File(root, user)) - file.length() + body.length > quotas.get(user)) {
                        send(ex, 507, null, null);
                    } else {
                        boolean replaced = file.exists();
                        Files.write(file.toPath(), body);
                        send(ex, replaced ? 204 : 201, null, null);
                    }
                    break;
                case "DELETE":
                    send(ex, file.exists() && delete(file) ? 204 : 404, null, null);
                    break;
                case "OPTIONS":
                    ex.getResponseHeaders().set("DAV", "1");
                    ex.getResponseHeaders().set("Allow", "OPTIONS, PROPFIND, MKCOL, PUT, DELETE");
                    send(ex, 200, null, null);
                    break;
                default:
                    send(ex, 405, null, null);
            }
        } finally {
            ex.close();
        }
    }

    /** Depth 0 answers for the resource alone, any other depth also for its members. */
    private void propfind(HttpExchange ex, String path, File file) throws IOException {
        if (!file.exists()) {
            send(ex, 404, null, null);
            return;
        }
        // The same fixed set of properties is returned whatever the PROPFIND body asks for, unlike
        // WebDAV, which answers only the requested properties and reports unknown ones with 404.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
        String base = file.isDirectory() && !path.endsWith("/") ? path + "/" : path;
        response(xml, base, file);
        File[] members = file.listFiles();
        // A missing Depth header or "infinity" still lists only the direct members here, while
        // WebDAV treats a missing Depth as infinity and returns the whole subtree.
        if (members != null && !"0".equals(ex.getRequestHeaders().getFirst("Depth"))) {
            for (File member : members) {
                response(xml, base + member.getName() + (member.isDirectory() ? "/" : ""), member);
            }
        }
        send(ex, 207, xml.append("</D:multistatus>\n").toString(), "text/xml; charset=utf-8");
    }

    private static void response(StringBuilder xml, String href, File file) {
        try {
            href = new URI(null, null, href, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(href, e);
        }
        xml.append("<D:response><D:href>").append(xmlText(href)).append("</D:href><D:propstat><D:prop>")
                .append("<D:displayname>").append(xmlText(file.getName())).append("</D:displayname>")
                .append(file.isDirectory() ? "<D:resourcetype><D:collection/></D:resourcetype>"
                        : "<D:resourcetype/><D:getcontentlength>" + file.length() + "</D:getcontentlength>"
                                + "<D:getcontenttype>application/octet-stream</D:getcontenttype>")
                .append("<D:getlastmodified>")
                .append(DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)))
                .append("</D:getlastmodified></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
    }

    /**
     * The listing: "+free MB+", then per collection under /user/backup "#base64(path)#" followed
     * by "|md5|&base64(name)&" per file, the md5 cut to its first 10 hex digits.
     */
    private void listing(HttpExchange ex) throws IOException {
        try {
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String user = query.get("user");
            if (user == null || !passwords.containsKey(user) || !passwords.get(user).equals(query.get("pass"))) {
                send(ex, 403, null, null);
                return;
            }
            File home = new File(root, user);
            StringBuilder out = new StringBuilder("+" + Math.max(0, (quotas.get(user) - used(home)) / MB) + "+\n");
            list(out, "/" + user + "/backup", new File(home, "backup"));
            send(ex, 200, out.toString(), "text/plain; charset=utf-8");
        } finally {
            ex.close();
        }
    }

    private static void list(StringBuilder out, String path, File dir) throws IOException {
        File[] members = dir.listFiles();
        if (members == null) {
            return;
        }
        out.append('#').append(base64(path)).append("#\n");
        for (File member : members) {
            if (member.isFile()) {
                out.append('|').append(md5(member).substring(0, 10)).append("|&").append(base64(member.getName())).append("&\n");
            }
        }
        for (File member : members) {
            if (member.isDirectory()) {
                list(out, path + "/" + member.getName(), member);
            }
        }
    }

    private static String md5(File file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String xmlText(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;");
    }

    private static long used(File file) {
        File[] members = file.listFiles();
        long sum = file.isFile() ? file.length() : 0;
        for (File member : members == null ? new File[0] : members) {
            sum += used(member);
        }
        return sum;
    }

    private static boolean delete(File file) {
        File[] members = file.listFiles();
        for (File member : members == null ? new File[0] : members) {
            delete(member);
        }
        return file.delete();
    }

    private static void send(HttpExchange ex, int status, String body, String type) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
    }

    /**
     * Arguments: accounts as user:password:quotaMB. -Dwebdav.port (default 8443) and
     * -Dwebdav.root (default a new temporary folder) set the port and the storage folder.
     */
    public static void main(String[] args) throws Exception {
        String rootPath = System.getProperty("webdav.root");
        File root = rootPath != null ? new File(rootPath) : Files.createTempDirectory("webdav-server").toFile();
        WebDavServer server = new WebDavServer(root);
        for (String account : args) {
            String[] fields = account.split(":");
            server.addAccount(fields[0], fields[1], Long.parseLong(fields[2]));
        }
        int port = server.start(Integer.getInteger("webdav.port", 8443));
        System.out.println("WebDAV stand-in on https://127.0.0.1:" + port + "/ storing in " + root);
    }
}
