// Stand-in for the Explorer Embedded portal and its file host: registration, work lists, uploads; refuses every licence.
package eem.portal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * HTTPS on 127.0.0.1 (certificate eem-portal.p12, password changeit, for localhost and 127.0.0.1).
 * Customers have printers (addresses or ranges) with the OIDs to walk; a device registers for a
 * customer code (PostInfo) and from then on GetRunInfo lists that customer's printers. Uploads are
 * kept under the store folder: walks/, logs/, postInfo/, network/.
 */
public final class EemPortal {

    private static final String OK = "{\"Status\":\"true\",\"Messages\":\"%s\"}";
    private static final String KO = "{\"Status\":\"false\",\"Messages\":\"%s\"}";

    private final HttpsServer server;
    private final Path store;
    /** customer code -> IpItem elements */
    private final Map<String, List<String>> customers = new ConcurrentHashMap<>();
    /** device identifier -> customer code */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    /** customer codes whose devices are asked for their service logs */
    private final Map<String, Boolean> logsWanted = new ConcurrentHashMap<>();
    /** device identifier -> last upload time it reported */
    private final Map<String, String> lastUploads = new ConcurrentHashMap<>();
    /** "METHOD path" of each request, in order */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public EemPortal(int port, Path store) throws Exception {
        this.store = store;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = EemPortal.class.getResourceAsStream("eem-portal.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base URL for the eem.portal.url and eem.files.url settings. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A customer whose devices scan these printers (or a.b.c1-c2.d1-d2 ranges), walking walkOids. */
    public void addCustomer(String code, List<String> walkOids, String... printers) {
        List<String> items = new ArrayList<>();
        for (String printer : printers) {
            items.add("<IpItem><Ip>" + printer + "</Ip><WalkOID>" + String.join("\n", walkOids) + "</WalkOID></IpItem>");
        }
        customers.put(code, items);
    }

    /** Asks the customer's devices for their logs at their next run, until logs arrive. */
    public void requestLogs(String code) {
        logsWanted.put(code, true);
    }

    public String customerOf(String identifier) {
        return devices.get(identifier);
    }

    public String lastUpload(String identifier) {
        return lastUploads.get(identifier);
    }

    public List<String> requests() {
        return requests;
    }

    /** Files received under store/kind (walks, logs, postInfo, network). */
    public List<Path> received(String kind) throws IOException {
        Path dir = store.resolve(kind);
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (var list = Files.list(dir)) {
                list.sorted().forEach(files::add);
            }
        }
        return files;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + path);
        System.out.println("portal :: " + ex.getRequestMethod() + " " + ex.getRequestURI());
        try {
            if (ex.getRequestMethod().equals("GET")) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                switch (path) {
                    case "/explorer/GetRunInfo":
                        reply(ex, 200, runInfo(q.get("identifier"), q.get("customerCode")));
                        return;
                    case "/customer/CryptedLicense":
                        // no licence is granted here: the reply names no installation
                        reply(ex, 200, "");
                        return;
                    case "/explorer/PostAgentInfo":
                        reply(ex, 200, String.format(OK, "Agent " + q.get("systemName") + " " + q.get("version")));
                        return;
                    case "/explorer/SetLastUpload":
                        lastUploads.put(q.get("identifier"), q.get("lastUpload"));
                        reply(ex, 200, String.format(OK, "Ultimo upload registrato"));
                        return;
                    default:
                        break;
                }
            } else if (ex.getRequestMethod().equals("POST")) {
                Map<String, String> fields = new HashMap<>();
                FileItem file = parts(ex, fields);
                switch (path) {
                    case "/explorer/PostInfo":
                        reply(ex, 200, register(fields.get("identifier"), fields.get("customerCode"), file));
                        return;
                    case "/explorer/PostNetworkDiscovery":
                        keep("network", fields.get("identifier") + ".xml", file);
                        reply(ex, 200, String.format(OK, "Rete " + fields.get("systemName")));
                        return;
                    case "/explorer/SendExplorerLogs":
                        keep("logs", file.getName(), file);
                        String code = devices.get(fields.get("identifier"));
                        if (code != null) logsWanted.remove(code);
                        reply(ex, 200, String.format(OK, "Log ricevuti"));
                        return;
                    case "/File/UploadWalk":
                        reply(ex, 200, uploadWalk(file));
                        return;
                    default:
                        break;
                }
            }
            reply(ex, 404, "");
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, String.valueOf(e));
        }
    }

    /** The work of a registered device: its customer's printers, and whether to send logs. */
    private String runInfo(String identifier, String code) {
        if (code == null || !code.equals(devices.get(identifier))) {
            return "";
        }
        return "<RunInfo><IpList>" + String.join("", customers.get(code)) + "</IpList><SendServiceLogs>"
                + (logsWanted.containsKey(code) ? "True" : "False") + "</SendServiceLogs></RunInfo>";
    }

    private String register(String identifier, String code, FileItem file) throws Exception {
        if (identifier == null || identifier.isEmpty() || code == null || !customers.containsKey(code)) {
            return String.format(KO, "Codice cliente sconosciuto");
        }
        keep("postInfo", identifier + ".xml", file);
        devices.put(identifier, code);
        return String.format(OK, "Registrazione avvenuta correttamente");
    }

    private String uploadWalk(FileItem file) throws Exception {
        int walks = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file.get()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                if (e.getName().endsWith(".WLK")) walks++;
            }
        }
        if (walks == 0) {
            return String.format(KO, "Nessun file di walk");
        }
        keep("walks", file.getName(), file);
        return String.format(OK, "Upload avvenuto correttamente");
    }

    private void keep(String kind, String name, FileItem file) throws Exception {
        Path dir = Files.createDirectories(store.resolve(kind));
        file.write(dir.resolve(Paths.get(name).getFileName().toString()).toFile());
    }

    /** The form fields, and the part named "file". */
    private static FileItem parts(HttpExchange ex, Map<String, String> fields) throws Exception {
        RequestContext ctx = new RequestContext() {
            public String getCharacterEncoding() { return "UTF-8"; }
            public int getContentLength() { return -1; }
            public String getContentType() { return ex.getRequestHeaders().getFirst("Content-Type"); }
            public InputStream getInputStream() { return ex.getRequestBody(); }
        };
        FileItem file = null;
        for (List<FileItem> items : new FileUpload(new DiskFileItemFactory()).parseParameterMap(ctx).values()) {
            for (FileItem item : items) {
                if (item.isFormField()) fields.put(item.getFieldName(), item.getString("UTF-8"));
                else if (item.getFieldName().equals("file")) file = item;
            }
        }
        if (file == null) throw new IOException("no file part");
        return file;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * args: port, customer code, printer addresses (or ranges); uploads go to a new temporary folder.
     * The printers are walked under the system group, the Host Resources printer table and the Printer MIB.
     */
    public static void main(String[] args) throws Exception {
        EemPortal portal = new EemPortal(Integer.parseInt(args[0]), Files.createTempDirectory("eem-portal"));
        portal.addCustomer(args[1], Arrays.asList(".1.3.6.1.2.1.1", ".1.3.6.1.2.1.25.3.5", ".1.3.6.1.2.1.43"),
                Arrays.copyOfRange(args, 2, args.length));
        System.out.println("portal :: " + portal.url() + " customer " + args[1] + " printers "
                + Arrays.toString(Arrays.copyOfRange(args, 2, args.length)) + " uploads in " + portal.store);
    }
}
