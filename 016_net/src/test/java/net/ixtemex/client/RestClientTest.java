/*
 * Tests the REST client against a JDK HttpServer on an ephemeral loopback port, with a fresh
 * server for each test. Each test registers its own handler path and checks one kind of request.
 * These are the length read from a header-only answer, a form POST with basic authentication whose
 * echo is parsed as JSON, a RestException for answers other than 200, and the length request over
 * HTTPS with a freshly generated self-signed certificate.
 */
package net.ixtemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.ixtemex.RestException;
import net.utils.json.JSONObject;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class RestClientTest {

  private HttpServer server;

  private String url;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which is read back to build the base URL.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  @Test
  public void postLengthAnswersTheContentLengthOfAHeadRequest() throws Exception {
    server.createContext("/file", exchange -> {
      exchange.getResponseHeaders().set("Content-Length", "12345");
      // A length of -1 sends no body, so the only length information is the Content-Length header
      // set above, which the client must return as 12345.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    assertEquals(12345L, new RestClient(url + "/file").postLength());
  }

  @Test
  public void postJsonPostsTheFormWithCredentialsAndParsesTheAnswer() throws Exception {
    server.createContext("/api/echo", exchange -> {
      String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      JSONObject answer = new JSONObject("{}");
      answer.put("method", exchange.getRequestMethod());
      for (String pair : form.split("&"))
        answer.put(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], "ISO-8859-1"));
      byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    }).setAuthenticator(new BasicAuthenticator("api") {
      @Override
      public boolean checkCredentials(String user, String password) {
        return user.equals("anna") && password.equals("secret");
      }
    });
    JSONObject json = new RestClient(url + "/api", "anna", "secret")
        .postJson("echo", Arrays.asList(new BasicNameValuePair("name", "Anna & Co"), new BasicNameValuePair("n", "7")));
    assertEquals("POST", json.getString("method"));
    assertEquals("Anna & Co", json.getString("name"));
    // The echoed value is the string "7", which org.json's getInt converts, so this checks the
    // value rather than its JSON type.
    assertEquals(7, json.getInt("n"));
    try {
      new RestClient(url + "/api", "anna", "wrong").postJson("echo", Arrays.asList(new BasicNameValuePair("n", "7")));
      fail("wrong credentials accepted");
    } catch (RestException expected) {
    }
  }

  @Test
  public void answersOtherThan200RaiseRestException() throws Exception {
    server.createContext("/broken", exchange -> {
      // Status 500 with no body, and the same path serves all three calls, so each request method
      // is checked for the non-200 case.
      exchange.sendResponseHeaders(500, -1);
      exchange.close();
    });
    RestClient client = new RestClient(url + "/broken");
    try {
      client.postStream(new ByteArrayOutputStream(), (trafic, length, percent) -> { });
      fail("postStream");
    } catch (RestException expected) {
    }
    try {
      client.postJson("x", Arrays.asList(new BasicNameValuePair("n", "7")));
      fail("postJson");
    } catch (RestException expected) {
    }
    try {
      client.postLength();
      fail("postLength");
    } catch (RestException expected) {
    }
  }

  @Test
  public void postLengthWorksOverHttps() throws Exception {
    // a self-signed certificate for 127.0.0.1, made by the JDK's keytool, which the client trusts
    File store = new File(folder.getRoot(), "server.p12");
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
        "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(store)) {
      keys.load(input, "changeit".toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, "changeit".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    // Null trust managers and a null random source take the defaults, because only the server's
    // own key is needed here.
    context.init(keyManagers.getKeyManagers(), null, null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(context));
    https.createContext("/file", exchange -> {
      exchange.getResponseHeaders().set("Content-Length", "12345");
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    https.start();
    // The same store serves as the client's trust store through the standard JSSE system
    // properties. The finally block clears these properties again so that later tests see the
    // default trust store.
    System.setProperty("javax.net.ssl.trustStore", store.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    try {
      assertEquals(12345L, new RestClient("https://127.0.0.1:" + https.getAddress().getPort() + "/file").postLength());
    } finally {
      System.clearProperty("javax.net.ssl.trustStore");
      System.clearProperty("javax.net.ssl.trustStorePassword");
      System.clearProperty("javax.net.ssl.trustStoreType");
      https.stop(0);
    }
  }
}
