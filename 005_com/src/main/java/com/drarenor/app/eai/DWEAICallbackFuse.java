/*
 * Sends a prepared callback POST through one shared HTTP client and turns the reply into a
 * JSONObject holding its digi- headers, body text and status code. DWFuseExecutor invokes it with
 * the httpPost, httpContext, requestHeader, body and isLmcLog entries supplied by DWEAICallback.
 * The static block builds the client once. If the environment flag is set, it uses a pooled
 * manager watched by IdleConnectionMonitorThread; otherwise it uses DWEAIHttpClient. Connection
 * resets are retried with a growing pause, and LMC events are logged around the call when enabled.
 * Some gateway and throttling statuses are raised as DWServerErrorException after the response is
 * closed.
 */
package com.drarenor.app.eai;

import com.drarenor.app.eai.util.LmcUtil;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.gateway.fuse.DWReturnFuse;
import com.drarenor.gateway.fuse.exception.DWServerErrorException;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;
import com.drarenor.http.context.DWLoadBalanceUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DWEAIHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

public class DWEAICallbackFuse implements DWReturnFuse<JSONObject> {

    private static Log log = LogFactory.getLog(DWEAICallbackFuse.class);

    /**
     * One client is shared by every instance and every calling thread.
     */
    private static CloseableHttpClient httpClient;//建立HttpClient对象

    static{
        ApplicationContext applicationContext = SpringContextUtils.getContext();
        HttpRoutePlanner dwDefaultHttpLoadbalanceRoute = null ;
        try{
            // The load-balance route planner is optional; if the bean is missing, the error is
            // logged and the client is built without it.
            dwDefaultHttpLoadbalanceRoute = applicationContext.getBean("dwDefaultHttpLoadbalanceRoute", HttpRoutePlanner.class);
        }catch(BeansException e){
            log.error("get dwDefaultHttpLoadbalanceRoute fail ", e);
        }
        // This is read from the process environment. When the variable is absent,
        // parseBoolean(null) is false and the DWEAIHttpClient branch is used.
        String dwLegacyEaiHttpClientEnabled = System.getenv().get("dwLegacyEaiHttpClientEnabled");
        if(Boolean.parseBoolean(dwLegacyEaiHttpClientEnabled)){
            PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
            // Allows up to 500 pooled connections in total and up to 500 per route.
            manager.setMaxTotal(500);
            manager.setDefaultMaxPerRoute(500);

            if(null != dwDefaultHttpLoadbalanceRoute){
                httpClient = HttpClients.custom()
                        .setConnectionManager(manager)
                        .setRoutePlanner(dwDefaultHttpLoadbalanceRoute)
                        .build();
            } else {
                httpClient = HttpClients.custom()
                        .setConnectionManager(manager)
                        .build();
            }

            // The monitor thread runs only for this pooled client.
            IdleConnectionMonitorThread idleConnectionMonitor = new IdleConnectionMonitorThread(manager);
            idleConnectionMonitor.start();
        }else{
            httpClient = DWEAIHttpClient.create("DWEAICallbackFuse", dwDefaultHttpLoadbalanceRoute);
        }
    }

    public DWEAICallbackFuse() {
    }

    @Override
    public JSONObject execute(DWFuseParameter fuseParameter) throws Exception {
        HttpPost httpPost = (HttpPost) fuseParameter.get("httpPost");
        HttpContext httpContext = (HttpContext) fuseParameter.get("httpContext");
        Map<String, Object> requestHeader = (Map<String, Object>) fuseParameter.get("requestHeader");
        Map<String, Object> body = (Map<String,Object>) fuseParameter.get("body");
        // The value is unboxed, so a missing isLmcLog entry would fail here; DWEAICallback always
        // sets it.
        boolean isLmcLog = (boolean) fuseParameter.get("isLmcLog");
        // This timestamp is used for the LMC callback event and again for the exception event.
        long callbackTimestamp = Calendar.getInstance().getTimeInMillis();
        Header[] callbackHeader = httpPost.getAllHeaders();

        JSONObject responseJo = new JSONObject();
        String result = "";
        // The status stays -1 when no response is received.
        int statusCode = -1;

        //LMC Post
        if(isLmcLog){
            LmcUtil.callbackEvent(callbackHeader, body, requestHeader, callbackTimestamp);
        }

        CloseableHttpResponse response = null;
        try{
            int maxRetries = 3; // 最大重試次數
            int currentRetry = 0;
            // At most three attempts are made. Only a SocketException whose message contains
            // "connection reset" in any case is retried. The trace is: first reset, wait 2000 ms;
            // second reset, wait 4000 ms; third reset, rethrow.
            while (currentRetry < maxRetries) {
                try {
                    if (null != httpContext) {
                        // The load-balance settings are restored before every attempt, including
                        // retries.
                        DWLoadBalanceUtils.restoreSetting(httpContext);
                    }

                    // The same HttpPost is resent on each retry; its StringEntity can be written
                    // again.
                    response = DWEAICallbackFuse.httpClient.execute(httpPost, httpContext);
                    break;
                } catch (SocketException e) {
                    if (e.getMessage().toLowerCase().contains("connection reset")) {
                        log.warn("Connection reset occurred: " + e.getMessage());
                        currentRetry++;
                        log.warn("Retry attempt: " + currentRetry);
                        if (currentRetry == maxRetries) {
                            log.warn("Maximum retries reached. Exiting.");
                            throw e;
                        }
                        //依重試次數遞增等待時間
                        long backoff = 2000L * currentRetry;
                        log.warn("backoff: " + backoff);
                        try {
                            Thread.sleep(backoff);
                        } catch (InterruptedException ie) {
                            // The interrupt flag is restored and the exception rethrown, which
                            // ends the retries; the outer catch then logs it to LMC.
                            Thread.currentThread().interrupt();
                            throw ie;
                        }
                    } else {
                        log.warn("Other SocketException occurred: " + e.getMessage());
                        throw e;
                    }
                }catch (Exception e){
                    throw e;
                }
            }

            JSONObject headerJo = new JSONObject();
            Header[] callbackRtnHeader = response.getAllHeaders();
            List<Header> headers = Arrays.asList(callbackRtnHeader);
            for (Header header : headers) {
                // The "digi-" prefix check is case-sensitive. digi-message is Base64-decoded into
                // UTF-8 text. A repeated header name overwrites the earlier value.
                if(header.getName().startsWith("digi-")){
                    if("digi-message".equalsIgnoreCase(header.getName())){
                        headerJo.put(header.getName(), new String(Base64.getDecoder().decode(header.getValue()), StandardCharsets.UTF_8));
                    } else {
                        headerJo.put(header.getName(), header.getValue());
                    }
                }
            }
            responseJo.put("headers", headerJo);

            // response
            InputStream content = response.getEntity() == null ? null : response.getEntity().getContent();
            if(content == null){
                responseJo.put("messageBody", "");
            } else {
                try(InputStreamReader inputStreamReader = new InputStreamReader(content, StandardCharsets.UTF_8);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader)){
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";
                    // readLine drops line breaks, so a multi-line body is joined without
                    // separators.
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuffer.append(line);
                    }
                    //return EAI Result. The default is Json.
                    result = stringBuffer.toString();
                    responseJo.put("messageBody", result);
                }
            }


            statusCode = response.getStatusLine().getStatusCode();
            responseJo.put("eai-response-http-status", statusCode);

            long callbackRtnTimestamp = Calendar.getInstance().getTimeInMillis();
            if(isLmcLog){
                // Exactly 200 gets the normal return event; any other status is logged with its
                // code.
                if(statusCode == HttpStatus.SC_OK) {
                    LmcUtil.callbackRtnEvent(callbackRtnHeader, result, requestHeader, callbackRtnTimestamp);
                }
                else {
                    LmcUtil.callbackRtnEventOnNot200(callbackRtnHeader, result, requestHeader, callbackRtnTimestamp, statusCode);
                }
            }
        }
        catch (Exception e){
            // Any failure is reported to LMC when enabled and then rethrown unchanged.
            if(isLmcLog){
                LmcUtil.callbackRtnEventOnException(e, requestHeader, callbackTimestamp);
            }

            throw e;
        }
        finally {
            // response is still null when every attempt failed; the exception from closing it is
            // swallowed.
            try{
                response.close();
            } catch (Exception ignored) {
            }

        }

        // 檢查 HTTP 狀態碼是否失敗
        if(statusCode == HttpStatus.SC_TOO_MANY_REQUESTS || statusCode == HttpStatus.SC_BAD_GATEWAY || statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE || statusCode == HttpStatus.SC_GATEWAY_TIMEOUT || statusCode == HttpStatus.SC_REQUEST_TOO_LONG) {
            log.warn("[DWEAICallbackFuse] HTTP uri:" + httpPost.getURI().toString() + ", status Code: " + statusCode +", result: " + result);
            throw new DWServerErrorException(statusCode,result);
        }

        return responseJo;
    }

    /**
     * 用來清理 Connection
     */
    public static class IdleConnectionMonitorThread extends Thread{
        /**
         * The manager is the pool this thread prunes.
         */
        private final HttpClientConnectionManager manager;
        /**
         * volatile, so a shutdown from another thread is seen by the loop.
         */
        private volatile boolean shutdown;
        public IdleConnectionMonitorThread(HttpClientConnectionManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            try {
                // Every 5 seconds it closes expired connections and those idle longer than
                // DWEAIFuseProperties' limit. The limit is read on each pass, so a changed value
                // applies on the next cycle.
                while (!shutdown) {
                    synchronized (this) {
                        // wait releases the monitor, so notifyAll in shutdown can wake the thread
                        // before the 5 seconds end.
                        wait(5000);
                        // Close expired connections
                        manager.closeExpiredConnections();
                        long maxIdleTime = DWEAIFuseProperties.getHttpClientConnectionMaxIdleTime();
                        // Close connections that have been idle longer than maxIdleTime ms
                        manager.closeIdleConnections(maxIdleTime, TimeUnit.MILLISECONDS);
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupt restores the flag and stops the loop through shutdown.
                log.warn("Interrupted!", ex);
                Thread.currentThread().interrupt();
                shutdown();
            }
        }
        /**
         * Sets the stop flag and wakes the waiting loop so it exits at its next check.
         */
        public void shutdown() {
            shutdown = true;
            synchronized (this) {
                notifyAll();
            }
        }
    }
}
