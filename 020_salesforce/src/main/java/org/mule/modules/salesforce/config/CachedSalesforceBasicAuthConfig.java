/*
 * Opens and keeps a Salesforce partner SOAP session from a username, password and optional
 * security token. connect saves the credentials and sets the optional url, session id and service
 * endpoint fields. It then builds a ConnectorConfig from them and stores the resulting
 * PartnerConnection in the parent; if useKeepAlive is set, it schedules a periodic
 * server-timestamp ping. recreateSession calls destroySession, which also cancels the ping, and
 * then replays connect with the saved credentials. isConnected tests the session with a live call
 * and removes this config from ConnectionTracker when that call fails.
 */
package org.mule.modules.salesforce.config;

import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.soap.partner.fault.LoginFault;
import com.sforce.ws.ConnectorConfig;

import java.net.UnknownHostException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.CredentialExpiredException;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.ConnectionException;
import org.mule.api.ConnectionExceptionCode;
import org.mule.modules.salesforce.config.tracking.ConnectionTracker;
import org.mule.modules.salesforce.exception.SalesforceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class allows each operation to receive a SalesforceAPI object that communicates with a specific
 * Salesforce Username and Password
 */
public class CachedSalesforceBasicAuthConfig extends AbstractConfig {

    private static final Logger logger = LoggerFactory.getLogger(SalesforceBasicAuthConfig.class);

    // These attributes are used during the connection process, and should not be accessed directly
    private String url;
    /**
     * Kept with securityToken and url so that recreateSession can log in again without the caller
     * passing them.
     */
    private String password;
    /**
     * Handle of the running keep-alive task; null when none is scheduled.
     */
    private ScheduledFuture<?> keepAliveFuture;
    /**
     * Scheduler that owns keepAliveFuture; it is shut down and nulled together with it.
     */
    private ScheduledExecutorService keepAliveExecutor;
    private String securityToken;
    private String serviceEndpoint;
    /**
     * Session id given to connect; when null, getSessionId falls back to the one held by the
     * connection's config.
     */
    private String sessionId;
    private boolean disableSessionInvalidation;
    private boolean useKeepAlive;
    /**
     * Seconds before the first keep-alive ping, read only when keep-alive starts.
     */
    private long initialDelay;
    private long keepAliveRequestFrequency;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getServiceEndpoint() {
        return serviceEndpoint;
    }

    public void setServiceEndpoint(String serviceEndpoint) {
        this.serviceEndpoint = serviceEndpoint;
    }

    /**
     * Returns the session id passed to connect if there was one, otherwise the id in the current
     * connection's config, and null when there is no connection or config. recreateSession passes
     * a null id, so after it the id issued by the fresh login is reported.
     */
    @Override
    @Nullable public String getSessionId() {
        String result = null;

        if (sessionId != null) {
            result = sessionId;
        }

        if (sessionId == null
                && getPartnerConnection() != null
                && getPartnerConnection().getConfig() != null) {
            result = getPartnerConnection().getConfig().getSessionId();
        }

        return result;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Keep-alive is stopped before the parent's teardown, so no further pings are scheduled on
     * this connection.
     */
    @Override
    public void destroySession() {
        stopKeepAliveFeature();
        super.destroySession();
    }

    /**
     * Exposes the disableSessionInvalidation flag to the parent.
     */
    @Override
    protected boolean isDisableSessionInvalidationActive() {
        return getDisableSessionInvalidation();
    }

    /**
     * Each call overwrites the saved credentials and optional fields, so recreateSession replays
     * the values of the last call. The steps run in a fixed order: proxy check, optional fields,
     * API version check, config build, then login. buildConfig reads the serviceEndpoint field, so
     * the fields must be set before it runs.
     */
    public void connect(String username, String password, String securityToken, String url, String sessionId, String serviceEndpoint) throws ConnectionException {

        // save parameters for session recreation
        this.password = password;
        this.securityToken = securityToken;
        setUsername(username);

        try {
            // A bad proxy setup is reported as UNKNOWN before any network call is made.
            validateProxyConfiguration();
        } catch (SalesforceException e) {
            throw new ConnectionException(ConnectionExceptionCode.UNKNOWN, null, e.getMessage(), e);
        }
        initializeSessionOptionalMembers(url, sessionId, serviceEndpoint);
        verifyApiVersion();
        // The token is appended directly to the password, and a null token adds nothing. Password
        // pw with token TOK sends pwTOK; with no token it sends pw.
        ConnectorConfig config = buildConfig(url, username, password + StringUtils.defaultString(securityToken), sessionId);
        try {
            PartnerConnection partnerConnection = establishConnection(config);
            setPartnerConnection(partnerConnection);
            // Keep-alive starts only after the connection is stored, and a failed login throws
            // before reaching this point.
            if (useKeepAlive) {
                logger.info("Keep-Alive is turned on");
                startKeepAliveFeature(partnerConnection);
            }
        } catch (ConnectionException e) {
            // establishConnection has already classified the failure.
            throw e;
        } catch (Exception e) {
            // Any other failure is classified by its cause; a null cause gives UNKNOWN because
            // instanceof is false for null.
            throw new ConnectionException(getExceptionCode(e.getCause()), null, e.getMessage(), e);
        }
    }

    /**
     * Each call creates a new single-thread scheduler. A previous task is cancelled without
     * interrupting a run in progress and its scheduler is shut down, so only the newest task keeps
     * firing; destroySession stops it too. Both delays are in seconds: initialDelay 60 and
     * frequency 300 ping after one minute, then every five minutes. A frequency of zero or less
     * makes scheduleAtFixedRate throw IllegalArgumentException.
     */
    private void startKeepAliveFeature(final PartnerConnection partnerConnection) {
        stopKeepAliveFeature();
        ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
        this.keepAliveExecutor = scheduledExecutorService;
        this.keepAliveFuture = scheduledExecutorService.scheduleAtFixedRate(getRunnableTaskToMantainKeepAlive(partnerConnection), initialDelay, keepAliveRequestFrequency, TimeUnit.SECONDS);
    }

    /**
     * Nulling both fields makes a second call a no-op, so destroySession and startKeepAliveFeature
     * can call this whether or not a task exists.
     */
    private void stopKeepAliveFeature() {
        if (keepAliveFuture != null) {
            keepAliveFuture.cancel(false);
            keepAliveFuture = null;
        }
        if (keepAliveExecutor != null) {
            keepAliveExecutor.shutdown();
            keepAliveExecutor = null;
        }
    }

    /*
     * Periodically queries the server timestamp so the session stays in use.
     */
    private Runnable getRunnableTaskToMantainKeepAlive(final PartnerConnection partnerConnection) {
        // A failed ping is logged and swallowed, because a scheduleAtFixedRate task whose run
        // throws gets no later runs. The connection is captured when the task is built, and a new
        // connect replaces the task instead of redirecting it.
        return new Runnable() {
            @Override
            public void run() {
                try {
                    partnerConnection.getServerTimestamp();
                    logger.info("Executed connection keep-alive task");
                } catch (com.sforce.ws.ConnectionException e) {
                    logger.warn("Error encountered during keep-alive: " + e.getMessage(), e);
                }
            }
        };
    }

    /**
     * connect runs first, so the session and Apex checks run against the session just opened.
     * Their SalesforceException is rewrapped as UNKNOWN, while failures from connect pass through
     * with their own code.
     */
    public void validateConfiguration(String username, String password, String securityToken, String url, String sessionId, String serviceEndpoint)
            throws ConnectionException {
        connect(username, password, securityToken, url, sessionId, serviceEndpoint);

        try {
            validateCurrentSession();
            validateApexClassesConfiguration();
        } catch (SalesforceException e) {
            throw new ConnectionException(ConnectionExceptionCode.UNKNOWN, null, e.getMessage(), e);
        }
    }

    /**
     * getApiVersion and buildConfig read these fields, and passing null clears a value left by an
     * earlier call.
     */
    private void initializeSessionOptionalMembers(String url, String sessionId, String serviceEndpoint) {
        setUrl(url);
        setSessionId(sessionId);
        setServiceEndpoint(serviceEndpoint);
    }

    /**
     * Two kinds of failure are mapped. An ApiFault is classified by itself and passes its fault
     * code name along. The WSC transport ConnectionException, a different type from Mule's, is
     * classified by its cause, so an UnknownHostException underneath gives UNKNOWN_HOST.
     */
    public PartnerConnection establishConnection(@NotNull ConnectorConfig connectorConfig) throws ConnectionException {
        logger.debug("Creating a Salesforce session using " + connectorConfig.getUsername());

        try {
            PartnerConnection partnerConnection = Connector.newConnection(connectorConfig);
            logger.debug("Session established successfully at instance " + connectorConfig.getServiceEndpoint());
            return partnerConnection;
        } catch (ApiFault e) {
            throw new ConnectionException(getExceptionCode(e), e.getExceptionCode().name(), e.getExceptionMessage(), e);
        } catch (com.sforce.ws.ConnectionException e) {
            throw new ConnectionException(getExceptionCode(e.getCause()), null, e.getMessage(), e);
        }
    }

    /**
     * A LoginFault yields INCORRECT_CREDENTIALS and a CredentialExpiredException yields
     * CREDENTIALS_EXPIRED. Anything outside the three checked types, null included, stays UNKNOWN.
     */
    @NotNull public ConnectionExceptionCode getExceptionCode(@NotNull Throwable exc) {
        ConnectionExceptionCode result = ConnectionExceptionCode.UNKNOWN;

        if (exc instanceof UnknownHostException) {
            result = ConnectionExceptionCode.UNKNOWN_HOST;
        }

        if (exc instanceof LoginFault) {
            result = ConnectionExceptionCode.INCORRECT_CREDENTIALS;
        }

        if (exc instanceof CredentialExpiredException) {
            result = ConnectionExceptionCode.CREDENTIALS_EXPIRED;
        }

        return result;
    }




    /**
     * The login url becomes both the auth and the service endpoint, unless the serviceEndpoint
     * field is set. In that case it replaces only the service endpoint: url ending /u/48.0 with
     * service endpoint ending /u/50.0 gives auth at the first and service at the second.
     */
    @NotNull private ConnectorConfig buildConfig(@NotNull String endpoint, @NotNull String username, String password, String sessionId) throws ConnectionException {
        ConnectorConfig result = new ConnectorConfig();
        result.setUsername(username);
        result.setPassword(password);
        result.setAuthEndpoint(endpoint);
        result.setServiceEndpoint(endpoint);

        if (getServiceEndpoint() != null) {
            result.setServiceEndpoint(getServiceEndpoint());
        }

        initConnectionConfig(result, sessionId);

        return result;
    }

    /**
     * Runs after the parent's setup, so the session id given here is the last value written, null
     * included.
     */
    private void initConnectionConfig(ConnectorConfig result, String sessionId) {
        super.initConnectionConfig(result);
        result.setSessionId(sessionId);
    }

    /**
     * Takes the text after the last slash, so a url ending in /u/48.0 gives 48.0. Text that does
     * not parse, such as a url ending in /services, falls back to 51.0 with a warning. The url
     * must be non-null, since substring runs outside the try.
     */
    public Double computeApiVersion(@NotNull String url) {
        String apiVersionAsString = url.substring(url.lastIndexOf("/") + 1);
        Double apiVersion;
        try {
            apiVersion = Double.parseDouble(apiVersionAsString);
        } catch (Exception e) {
            logger.warn("Unable to compute API version. Falling into default version: {}", 51.0, e);
            apiVersion = 51.0;
        }
        return apiVersion;
    }

    /**
     * The service endpoint takes priority over url when both are set.
     */
    @Override
    public Double getApiVersion() {
        if (getServiceEndpoint() != null) {
            return computeApiVersion(getServiceEndpoint());
        }
        return computeApiVersion(getUrl());
    }
    /**
     * Logs in again with the saved credentials and url. The null session id and service endpoint
     * force a fresh password login and clear any earlier service endpoint, so the API version then
     * comes from url.
     */
    @Override
    public void recreateSession() throws ConnectionException {
        destroySession();
        connect(getUsername(), password, securityToken, url, null, null);
    }

    public boolean getDisableSessionInvalidation() {
        return disableSessionInvalidation;
    }

    public void setDisableSessionInvalidation(boolean disableSessionInvalidation) {
        this.disableSessionInvalidation = disableSessionInvalidation;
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

    /**
     * A missing connection, config or session id returns false without a network call. A session
     * id is found only when the connection exists, so the ping always has one. Only a failed
     * server-timestamp call also removes this config from ConnectionTracker.
     */
    @Override
    public boolean isConnected() {
        PartnerConnection customPartnerConnection = getPartnerConnection();

        try {
            ConnectorConfig connectorConfig = customPartnerConnection != null ?
                    customPartnerConnection.getConfig() :
                    null;

            String sessionId = null;
            if (connectorConfig != null) {
                sessionId = connectorConfig.getSessionId();
            }

            if (sessionId == null) {
                return false;
            }

            customPartnerConnection.getServerTimestamp();
        } catch (com.sforce.ws.ConnectionException e) {
            ConnectionTracker.getConnectionTracker().removeSession(this);

            logger.info(e.getMessage(), e);
            return false;
        }

        return true;
    }
}
