/*
 * Ribbon health check used as the IPing for every client. A server counts as alive unless its
 * discovery status is set and not UP, or an HTTP GET to its monitor/check endpoint fails or
 * returns a 5xx code; servers that are not DiscoveryEnabledServer are always alive. All instances
 * share one static HTTP client with 100 ms timeouts, built once when the class loads and closed by
 * destroy. Changes from the server's current alive flag are logged with the check result or the
 * exception.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import cn.com.belrezo.ext.autoconfigure.core.utils.SpringBootUtils;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.AbstractLoadBalancerPing;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.Server;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RibbonPing extends AbstractLoadBalancerPing {

    private static final Logger logger = LoggerFactory.getLogger(RibbonPing.class);

    /**
     * Shared by all instances and clients; it allows one connection per route and 1000 in total,
     * with no retries or cookies, so each ping is a single short attempt.
     */
    private static final CloseableHttpClient httpClient;

    static {
        //jar-in-jar 模式下将本类日志级别调为INFO
        if (SpringBootUtils.isJarInJarMode()) {
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            loggerContext.getLogger(RibbonPing.class).setLevel(Level.INFO);
        }

        httpClient = HttpClientBuilder.create()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout(100)
                        .setSocketTimeout(100)
                        .setConnectionRequestTimeout(100)
                        .build())
                .setMaxConnPerRoute(1)
                .setMaxConnTotal(1000)
                .setUserAgent("RibbonPing")
                .disableAutomaticRetries()
                .disableCookieManagement()
                .useSystemProperties()
                .setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
                    @Override
                    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                        long time = super.getKeepAliveDuration(response, context);
                        // A value of -1 means the response gave no keep-alive timeout; idle
                        // connections are then kept for 30 seconds instead of indefinitely.
                        if (time == -1) {
                            time = 30 * 1000;
                        }
                        return time;
                    }
                })
                .build();
    }

    public RibbonPing() {
    }

    /**
     * Used only through the getter and setter; isAlive does not read it.
     */
    BaseLoadBalancer lb = null;

    public BaseLoadBalancer getLb() {
        return lb;
    }

    public void setLb(BaseLoadBalancer lb) {
        this.lb = lb;
    }

    @Override
    public boolean isAlive(Server server) {
        boolean isAlive = true;
        // A null server, or any other server type, is reported alive without a check.
        if (server != null && server instanceof DiscoveryEnabledServer) {
            DiscoveryEnabledServer dServer = (DiscoveryEnabledServer) server;
            InstanceInfo instanceInfo = dServer.getInstanceInfo();
            if (instanceInfo != null) {
                InstanceInfo.InstanceStatus status = instanceInfo.getStatus();
                // A missing status keeps the default of alive; only a known non-UP status marks
                // the server dead and skips the HTTP check.
                if (status != null) {
                    isAlive = status.equals(InstanceInfo.InstanceStatus.UP);
                }
            }

            Exception exception = null;
            String monitorCheckResult = null;
            if (isAlive) {

                // The path monitor/check is appended to the registered home page URL, with a slash
                // added first if the URL lacks one.
                String monitorCheckUrl = dServer.getInstanceInfo().getHomePageUrl();
                if (!monitorCheckUrl.endsWith("/")) {
                    monitorCheckUrl += "/";
                }
                monitorCheckUrl += "monitor/check";
                HttpGet httpGet = new HttpGet(monitorCheckUrl);
                try (CloseableHttpResponse resp = httpClient.execute(httpGet)) {
                    int statusCode = resp.getStatusLine().getStatusCode();
                    if (resp.getEntity() != null) {
                        // The body is read only for logging.
                        monitorCheckResult = IOUtils.toString(resp.getEntity().getContent());
                        resp.getEntity().getContent().close();
                    }
                    // A missing endpoint is treated as alive so services without it keep receiving
                    // traffic; other codes below 500 also leave the server alive.
                    if (statusCode == HttpStatus.SC_NOT_FOUND) {
                        logger.error("server: {}({}) has no http endpoint /monitor/check, please setup,get help from here: http://wiki.example/pages/viewpage.action?pageId=5252873", dServer.getInstanceInfo().getAppName(), dServer.getHostPort());
                        isAlive = true;
                    } else if (statusCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                        isAlive = false;
                    }
                } catch (MalformedURLException e) {
                    logger.error(e.getMessage(), e);
                    isAlive = false;
                } catch (IOException e) {
                    isAlive = false;
                    exception = e;
                }
            }
            // Logs only when the result differs from the server's current alive flag, so a steady
            // state stays quiet.
            if (server.isAlive() != isAlive) {
                if (exception != null) {
                    logger.info("[ping in ribbon] detect that {}[{}] is {}，exceptionClass:{}, errorMsg:{}", instanceInfo.getAppName(), server.getHostPort(), isAlive ? "alive" : "dead", exception.getClass().getName(), exception.getMessage());
                } else {
                    logger.info("[ping in ribbon] detect that {}[{}] is {}, [/monitor/check] result:{}", instanceInfo.getAppName(), server.getHostPort(), isAlive ? "alive" : "dead", monitorCheckResult);
                }
            }
        }
        return isAlive;
    }

    /**
     * No per-client settings are read; the HTTP client is the same for all clients.
     */
    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
    }

    /**
     * Closes the static client, which every RibbonPing instance uses.
     */
    public void destroy() {
        try {
            httpClient.close();
        } catch (IOException e) {
            logger.error("", e);
        }
    }

}
