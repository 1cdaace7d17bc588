/*
 * Opens a Salesforce partner SOAP session from a username, password and optional security token,
 * with no keep-alive task. connect saves the credentials, records the optional url, session id and
 * service endpoint, builds a ConnectorConfig and logs in. On success it stores the
 * PartnerConnection in the parent and registers this config with ConnectionTracker.
 * recreateSession tears the session down and replays connect with the saved credentials and url.
 * The API version is parsed from the last path segment of the service endpoint, or of the url when
 * no service endpoint is set.
 */
package org.mule.modules.salesforce.config;

import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.soap.partner.fault.LoginFault;
import com.sforce.ws.ConnectorConfig;

import java.net.UnknownHostException;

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

public class SalesforceBasicAuthConfig extends AbstractConfig {
    private static final Logger logger = LoggerFactory.getLogger(SalesforceBasicAuthConfig.class);

    // These attributes are used during the connection process, and should not be accessed directly
    private String url;
    /**
     * Saved with securityToken and url so that recreateSession can log in again.
     */
    private String password;
    private String securityToken;
    private String serviceEndpoint;
    /**
     * Session id given to connect; when null, getSessionId reads the one from the connection's
     * config.
     */
    private String sessionId;
    private boolean disableSessionInvalidation;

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
     * Prefers the session id given to connect and otherwise uses the current connection's id. It
     * returns null when neither exists, which is the case before any successful connect.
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

    @Override
    public void destroySession() {
        super.destroySession();
    }

    @Override
    protected boolean isDisableSessionInvalidationActive() {
        return getDisableSessionInvalidation();
    }

    /**
     * Each call overwrites the saved credentials and optional fields. The fields are set before
     * buildConfig, which reads serviceEndpoint.
     */
    public void connect(String username, String password, String securityToken, String url, String sessionId, String serviceEndpoint) throws ConnectionException {

        this.password = password;
        this.securityToken = securityToken;
        setUsername(username);

        try {
            validateProxyConfiguration();
        } catch (SalesforceException e) {
            throw new ConnectionException(ConnectionExceptionCode.UNKNOWN, null, e.getMessage(), e);
        }
        initializeSessionOptionalMembers(url, sessionId, serviceEndpoint);
        verifyApiVersion();
        // The token is appended directly to the password, and a null token adds nothing. Password
        // pw with token TOK sends pwTOK.
        ConnectorConfig config = buildConfig(url, username, password + StringUtils.defaultString(securityToken), sessionId);
        try {
            PartnerConnection partnerConnection = establishConnection(config);
            setPartnerConnection(partnerConnection);
            // Registration happens only after the connection is stored, so a failed login never
            // reaches the tracker.
            ConnectionTracker.getConnectionTracker().addConnectionToValidSession(this);
            logger.info(String.format("Successfully authenticated against Salesforce. Config: %s",
                    this));
        } catch (ConnectionException e) {
            // establishConnection has already classified the failure.
            throw e;
        } catch (Exception e) {
            // Failures other than the ones already classified are mapped from their cause; a null
            // cause yields UNKNOWN.
            throw new ConnectionException(getExceptionCode(e.getCause()), null, e.getMessage(), e);
        }
    }

    /**
     * connect failures keep their own code, while a SalesforceException from the session or Apex
     * checks becomes UNKNOWN.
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
     * Passing null clears a value left by an earlier connect, so getApiVersion falls back to url.
     */
    private void initializeSessionOptionalMembers(String url, String sessionId, String serviceEndpoint) {
        setUrl(url);
        setSessionId(sessionId);
        setServiceEndpoint(serviceEndpoint);
    }

    /**
     * An ApiFault is classified by itself and passes its fault code name along. The WSC transport
     * exception, not Mule's ConnectionException, is classified by its cause.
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
     * An UnknownHostException yields UNKNOWN_HOST, a LoginFault yields INCORRECT_CREDENTIALS, and
     * a CredentialExpiredException yields CREDENTIALS_EXPIRED. Any other input, null included,
     * stays UNKNOWN.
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
     * The endpoint serves for both login and service calls unless the serviceEndpoint field is
     * set, which then replaces only the service endpoint.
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
     * The session id is written after the parent's setup, so it is the last value set here.
     */
    private void initConnectionConfig(ConnectorConfig result, String sessionId) {
        super.initConnectionConfig(result);
        result.setSessionId(sessionId);
    }

    /**
     * Parses the segment after the last slash, so a path ending /u/48.0 yields 48.0. A segment
     * that does not parse, such as /services, yields 51.0 after a warning. A null url throws,
     * because substring is outside the try.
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
     * The service endpoint is used when set; otherwise the url is used.
     */
    @Override
    public Double getApiVersion() {
        if (getServiceEndpoint() != null) {
            return computeApiVersion(getServiceEndpoint());
        }
        return computeApiVersion(getUrl());
    }
    /**
     * The null session id and service endpoint force a password login and reset serviceEndpoint,
     * so the API version is then taken from url.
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
}
