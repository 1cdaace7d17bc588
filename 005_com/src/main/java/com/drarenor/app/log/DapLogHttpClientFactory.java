package com.drarenor.app.log;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * HTTP client of the DAP log sender.
 */
public class DapLogHttpClientFactory {

    /**
     * Pooled client with one connection for each of DapLogService's 30 sender threads.
     */
    public static CloseableHttpClient createHttpClient() {
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
        manager.setMaxTotal(30);
        manager.setDefaultMaxPerRoute(30);
        return HttpClients.custom().setConnectionManager(manager).build();
    }
}
