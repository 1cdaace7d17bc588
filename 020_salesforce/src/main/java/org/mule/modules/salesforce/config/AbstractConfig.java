/*
 * Holds the state every login style shares: the partner connection, proxy and timeout settings,
 * and Apex class names, plus the checks run around connecting. Subclasses supply the session id,
 * API version, session recreation and whether logout is skipped. destroySession and isConnected
 * combine the held connection with the connection tracker's registry of valid sessions.
 * initConnectionConfig copies the proxy and timeout settings onto a ConnectorConfig before a
 * subclass opens a connection with it.
 */
package org.mule.modules.salesforce.config;

import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.ws.ConnectorConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.mule.api.ConnectionException;
import org.mule.api.ConnectionExceptionCode;
import org.mule.modules.salesforce.config.tracking.ConnectionTracker;
import org.mule.modules.salesforce.exception.SalesforceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of every connection config: holds the partner connection, the proxy and timeout settings
 * and the Apex classes to use, and the checks shared by all ways of logging in.
 */
public abstract class AbstractConfig {
    private static final Logger logger = LoggerFactory.getLogger(AbstractConfig.class);

    /**
     * The API version of the bundled partner API, the newest one this connector speaks.
     */
    public static final double SUPPORTED_API_VERSION = Double.parseDouble(Connector.END_POINT.substring(Connector.END_POINT.lastIndexOf('/') + 1));

    private PartnerConnection partnerConnection;
    private String username;
    private String proxyHost;
    private String proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    private Integer connectionTimeout;
    private Integer readTimeout;
    /**
     * Starts empty, so validateApexClassesConfiguration passes when no class is configured.
     */
    private List<String> apexClassNames = new ArrayList<String>();

    public abstract String getSessionId();

    public abstract Double getApiVersion();

    public abstract void recreateSession() throws ConnectionException;

    /**
     * Even when this returns true, destroySession still drops the local connection and unregisters
     * the session.
     */
    protected abstract boolean isDisableSessionInvalidationActive();

    /**
     * Logs the session out, unless session invalidation is disabled, and forgets the connection.
     */
    public void destroySession() {
        if (partnerConnection != null && !isDisableSessionInvalidationActive()) {
            try {
                // A failed logout is only logged; the connection is still dropped and the session
                // unregistered below.
                partnerConnection.logout();
            } catch (com.sforce.ws.ConnectionException e) {
                logger.warn("Unable to log out session: " + e.getMessage(), e);
            }
        }
        partnerConnection = null;
        ConnectionTracker.getConnectionTracker().removeSession(this);
    }

    public boolean isConnected() {
        // All three conditions must hold, so a connection whose session was removed from the
        // tracker counts as disconnected.
        return partnerConnection != null && getSessionId() != null && ConnectionTracker.getConnectionTracker().hasValidSession(this);
    }

    /**
     * A proxy needs both host and a numeric port; a proxy user needs a proxy host.
     */
    public void validateProxyConfiguration() throws SalesforceException {
        if (StringUtils.isBlank(proxyHost)) {
            // Without a host, a port or proxy user is an error; with none of them set, no proxy is
            // used.
            if (StringUtils.isNotBlank(proxyPort) || StringUtils.isNotBlank(proxyUsername)) {
                throw new SalesforceException("Proxy port and username need a proxy host");
            }
            return;
        }
        Integer port = getProxyPortAsInteger();
        // The port must parse and lie in 1..65535: " 8080" passes after trimming, while "0",
        // "70000" and "abc" (which parses to null) fail.
        if (port == null || port < 1 || port > 65535) {
            throw new SalesforceException("Invalid proxy port: " + proxyPort);
        }
    }

    public void verifyApiVersion() throws ConnectionException {
        Double apiVersion = getApiVersion();
        // Accepts versions above zero up to the bundled one; null, zero and newer versions are
        // refused.
        if (apiVersion == null || apiVersion <= 0 || apiVersion > SUPPORTED_API_VERSION) {
            throw new ConnectionException(ConnectionExceptionCode.UNKNOWN, null,
                    String.format("API version %s is not supported; the newest supported is %s", apiVersion, SUPPORTED_API_VERSION));
        }
    }

    public void validateCurrentSession() throws SalesforceException {
        if (partnerConnection == null || getSessionId() == null) {
            throw new SalesforceException("There is no session to validate");
        }
        try {
            // A round trip to the server: a session that is no longer valid shows up as an
            // exception here.
            partnerConnection.getServerTimestamp();
        } catch (com.sforce.ws.ConnectionException e) {
            // An ApiFault's own exception message is used in place of the generic one.
            throw new SalesforceException("The current session is not valid: " + (e instanceof ApiFault ? ((ApiFault) e).getExceptionMessage() : e.getMessage()), e);
        }
    }

    /**
     * Each configured Apex class name must be a legal Apex identifier (a namespace prefix joins
     * with a double underscore).
     */
    public void validateApexClassesConfiguration() throws SalesforceException {
        for (String name : apexClassNames) {
            // The name needs a leading letter followed by letters, digits or underscores, so
            // ns__Handler passes while 1Handler, My-Handler or a null entry fail.
            if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_]*")) {
                throw new SalesforceException("Invalid Apex class name: " + name);
            }
        }
    }

    protected void initConnectionConfig(ConnectorConfig config) {
        // The proxy is set only when a host is given; validateProxyConfiguration checks that such
        // a host comes with a numeric port.
        if (StringUtils.isNotBlank(proxyHost)) {
            config.setProxy(proxyHost, getProxyPortAsInteger());
            config.setProxyUsername(proxyUsername);
            config.setProxyPassword(proxyPassword);
        }
        // Timeouts left unset keep the ConnectorConfig defaults.
        if (connectionTimeout != null) {
            config.setConnectionTimeout(connectionTimeout);
        }
        if (readTimeout != null) {
            config.setReadTimeout(readTimeout);
        }
    }

    public PartnerConnection getPartnerConnection() {
        return partnerConnection;
    }

    public void setPartnerConnection(PartnerConnection partnerConnection) {
        this.partnerConnection = partnerConnection;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public Integer getProxyPortAsInteger() {
        try {
            // Surrounding spaces are trimmed; blank or non-numeric text gives null rather than an
            // exception.
            return StringUtils.isBlank(proxyPort) ? null : Integer.valueOf(proxyPort.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public Integer getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(Integer readTimeout) {
        this.readTimeout = readTimeout;
    }

    public List<String> getApexClassNames() {
        return apexClassNames;
    }

    public void setApexClassNames(List<String> apexClassNames) {
        this.apexClassNames = apexClassNames;
    }
}
