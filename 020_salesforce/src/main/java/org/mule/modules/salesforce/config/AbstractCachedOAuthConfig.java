/*
 * Turns a cached OAuth access token and instance URL into a partner connection without a login
 * call, and can ping the server on a schedule to keep that session in use. The token and instance
 * URL must be set before postAuthorization runs; subclasses set them from their flow and then
 * start the keep-alive when useKeepAlive is on. startKeepAliveFeature and destroySession both hold
 * the instance lock over the scheduler, so teardown stops the pings before the parent logs out.
 */
package org.mule.modules.salesforce.config;

import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.mule.modules.salesforce.config.tracking.ConnectionTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the OAuth configs: keeps the access token and instance URL a flow obtained, opens the
 * partner connection on them and can keep that session in use.
 */
public abstract class AbstractCachedOAuthConfig extends AbstractConfig {
    private static final Logger logger = LoggerFactory.getLogger(AbstractCachedOAuthConfig.class);

    /**
     * Subclasses read this after connecting to decide whether to call startKeepAliveFeature.
     */
    protected boolean useKeepAlive;
    private long initialDelay;
    /**
     * Period in seconds between keep-alive requests; it must be positive, or scheduleAtFixedRate
     * throws IllegalArgumentException.
     */
    private long keepAliveRequestFrequency;
    private ScheduledExecutorService keepAliveScheduler;
    private String oAuth2AccessToken;
    private String oAuth2instanceId;

    /**
     * Opens the partner connection on the instance's SOAP endpoint with the access token as its
     * session, so no login request is made.
     */
    public void postAuthorization() throws ConnectionException {
        ConnectorConfig config = new ConnectorConfig();
        config.setSessionId(oAuth2AccessToken);
        config.setServiceEndpoint(oAuth2instanceId + "/services/Soap/u/" + getApiVersion());
        initConnectionConfig(config);
        setPartnerConnection(Connector.newConnection(config));
        // Registering the session is what lets isConnected report true.
        ConnectionTracker.getConnectionTracker().addConnectionToValidSession(this);
    }

    /**
     * Asks the server time every keepAliveRequestFrequency seconds after initialDelay seconds;
     * a newer call replaces the running schedule.
     */
    protected synchronized void startKeepAliveFeature(final PartnerConnection partnerConnection) {
        if (keepAliveScheduler != null) {
            // Shutting down the previous scheduler cancels its repeats, so each config keeps at
            // most one running schedule.
            keepAliveScheduler.shutdown();
        }
        keepAliveScheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "salesforce-keep-alive");
            // As a daemon thread, it does not keep the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        });
        keepAliveScheduler.scheduleAtFixedRate(() -> {
            try {
                partnerConnection.getServerTimestamp();
            } catch (ConnectionException e) {
                // Catching the failure keeps the schedule going, since a periodic task that throws
                // is not run again.
                logger.warn("Keep-alive request failed: " + e.getMessage(), e);
            }
        }, initialDelay, keepAliveRequestFrequency, TimeUnit.SECONDS);
    }

    @Override
    public synchronized void destroySession() {
        if (keepAliveScheduler != null) {
            keepAliveScheduler.shutdown();
            // Clearing the field lets a later startKeepAliveFeature begin afresh; super then logs
            // out and drops the connection.
            keepAliveScheduler = null;
        }
        super.destroySession();
    }

    @Override
    public Double getApiVersion() {
        return SUPPORTED_API_VERSION;
    }

    public String getOAuth2AccessToken() {
        return oAuth2AccessToken;
    }

    public void setOAuth2AccessToken(String oAuth2AccessToken) {
        this.oAuth2AccessToken = oAuth2AccessToken;
    }

    public String getOAuth2instanceId() {
        return oAuth2instanceId;
    }

    public void setOAuth2instanceId(String oAuth2instanceId) {
        this.oAuth2instanceId = oAuth2instanceId;
    }

    public boolean isUseKeepAlive() {
        return useKeepAlive;
    }

    public void setUseKeepAlive(boolean useKeepAlive) {
        this.useKeepAlive = useKeepAlive;
    }

    public long getInitialDelay() {
        return initialDelay;
    }

    public void setInitialDelay(long initialDelay) {
        this.initialDelay = initialDelay;
    }

    public long getKeepAliveRequestFrequency() {
        return keepAliveRequestFrequency;
    }

    public void setKeepAliveRequestFrequency(long keepAliveRequestFrequency) {
        this.keepAliveRequestFrequency = keepAliveRequestFrequency;
    }
}
