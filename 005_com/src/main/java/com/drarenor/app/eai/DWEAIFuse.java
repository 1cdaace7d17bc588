/*
 * Sends a prepared HTTP POST through one shared client and turns the reply into a JSON object
 * holding the "digi-" headers, the body text and the HTTP status. The static block picks the
 * client once, when the class loads. If the environment variable dwLegacyEaiHttpClientEnabled
 * parses as true, it builds a pooled client and starts a monitor thread that trims that pool every
 * five seconds; otherwise it takes one from DWEAIHttpClient. After the reply is read, statuses
 * 429, 502, 503 and 504 are thrown as DWServerErrorException instead of returned.
 */
package com.drarenor.app.eai;

import com.drarenor.gateway.fuse.DWReturnFuse;
import com.drarenor.gateway.fuse.exception.DWServerErrorException;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DWEAIHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.json.JSONObject;

public class DWEAIFuse implements DWReturnFuse<JSONObject> {

  /**
   * Key under which execute stores the HTTP status in the object it returns.
   */
  public static final String KEY_RESPONSE_HTTP_STATUS = "eai-response-http-status";

  private static Log log = LogFactory.getLog(DWEAIFuse.class);

  /**
   * Shared by every call to execute; assigned once in the static block and never replaced.
   */
  private static CloseableHttpClient httpClient;

  // 當前是否為舊版邏輯
  static {
    // Boolean.parseBoolean returns false for null or any text other than "true" in any case, so an
    // unset variable takes the else branch.
    String dwLegacyEaiHttpClientEnabled = System.getenv().get("dwLegacyEaiHttpClientEnabled");
    if (Boolean.parseBoolean(dwLegacyEaiHttpClientEnabled)) {

      PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
      // The pool allows 500 connections in total and also 500 to a single route, so one host can
      // take the whole pool.
      manager.setMaxTotal(500);
      manager.setDefaultMaxPerRoute(500);
      httpClient = HttpClients.custom().setConnectionManager(manager).build();

      // The monitor works on the same manager the client was built with.
      IdleConnectionMonitorThread monitor = new IdleConnectionMonitorThread(manager);
      monitor.start();

    } else {
      httpClient = DWEAIHttpClient.create("DWEAIFuse", null);
    }
  }

  // 在運行環境中加入監控執行緒來檢查連線有效性
  public static class IdleConnectionMonitorThread extends Thread {
    private final HttpClientConnectionManager m_connMgr;
    /**
     * Volatile so that a flag set by shutdown from another thread is seen by the loop.
     */
    private volatile boolean m_shutdown;

    public IdleConnectionMonitorThread(HttpClientConnectionManager connMgr) {
      super();
      this.m_connMgr = connMgr;
    }

    @Override
    public void run() {
      try {
        while (!m_shutdown) {
          synchronized (this) {
            // Pauses up to five seconds; notifyAll in shutdown ends the wait early, after which
            // one more cleanup pass runs before the loop checks the flag.
            wait(5000);
            // Close expired connections
            m_connMgr.closeExpiredConnections();
            // Close connections that have been idle longer than the configured max idle time
            long maxIdleTime = DWEAIFuseProperties.getHttpClientConnectionMaxIdleTime();
            // The idle limit is read from DWEAIFuseProperties on every pass rather than once at
            // start.
            m_connMgr.closeIdleConnections(maxIdleTime, TimeUnit.MILLISECONDS);

          }
        }
      } catch (InterruptedException ex) {
        log.warn("Interrupted!", ex);
        // terminate
        Thread.currentThread().interrupt();
        shutdown();
      }
    }

    /**
     * Sets the flag, then notifies under the same monitor that run waits on, so a sleeping loop
     * wakes instead of waiting out the interval.
     */
    public void shutdown() {
      m_shutdown = true;
      synchronized (this) {
        notifyAll();
      }
    }
  }

  @Override
  public JSONObject execute(DWFuseParameter fuseParameter) throws Exception {

    // The caller must put an HttpPost under the key "httpPost"; any other type there fails the
    // cast with ClassCastException.
    HttpPost httpPost = (HttpPost) fuseParameter.get("httpPost");

    JSONObject responseJo = new JSONObject();
    String result = "";
    // -1 means no status has been read yet, so no case of the switch below matches it.
    int statusCode = -1;

    // try-with-resources closes the response on every path, the early return included.
    try(
      CloseableHttpResponse response = httpClient.execute(httpPost)
    ){
      JSONObject headerJo = new JSONObject();
      List<Header> headers = Arrays.asList(response.getAllHeaders());
      for (Header header : headers) {
        // startsWith is case-sensitive but the next check ignores case, so "digi-Message" is
        // decoded while "Digi-Message" is never kept.
        if (header.getName().startsWith("digi-")) {
          if ("digi-message".equalsIgnoreCase(header.getName())) {
            // The value is Base64-decoded and read as UTF-8; text that is not valid Base64 makes
            // decode throw IllegalArgumentException, which leaves execute.
            headerJo.put(header.getName(),
                new String(Base64.getDecoder().decode(header.getValue()), StandardCharsets.UTF_8));
          } else {
            headerJo.put(header.getName(), header.getValue());
          }
        }
      }
      responseJo.put("headers", headerJo);

      // A reply with no entity yields null here.
      InputStream input = response.getEntity() == null ? null : response.getEntity().getContent();

      // With no content the reply returns early with its status key, and statusCode stays -1 so
      // no server-error check runs.
      if (input == null) {
        responseJo.put("messageBody", "");
        responseJo.put(KEY_RESPONSE_HTTP_STATUS, response.getStatusLine().getStatusCode());
        return responseJo;
      }

      try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8);
          BufferedReader bufferedReader = new BufferedReader(reader);) {
        // readLine drops line endings, so the lines are joined with nothing between them: a body
        // of "a\nb" is stored as "ab".
        StringBuffer sb = new StringBuffer("");
        String line = "";
        while ((line = bufferedReader.readLine()) != null) {
          sb.append(line);
        }
        result = sb.toString();
        responseJo.put("messageBody", result);
      }

      // The status is read only after the body has been fully consumed.
      statusCode = response.getStatusLine().getStatusCode();
      responseJo.put(KEY_RESPONSE_HTTP_STATUS, statusCode);

    } catch (Exception e) {
      throw e;
    }

    // 429 / 502 / 503 / 504 are reported as server errors
    switch (statusCode) {
      case 502:
      case 503:
      case 504:
      case 429:
        log.warn("[DWEAIFuse] HTTP Status Code: " + statusCode + ", result: " + result);
        // Only the status and body text go into the exception, and responseJo is dropped; every
        // other status, 500 included, comes back normally in the object.
        throw new DWServerErrorException(statusCode, result);
    }

    return responseJo;
  }
}
