/*
 * Opens a Salesforce session with the OAuth username-password flow. connect sends the consumer key
 * and secret, plus the password with its optional security token, to the token endpoint through a
 * LoginService. It stores the returned access token and instance URL, calls postAuthorization, and
 * starts keep-alive when useKeepAlive is set. Every credential is saved first, so recreateSession
 * can repeat the login after destroySession. The access token serves as the session id, and
 * isConnected tests the session with a live server-timestamp call.
 */
package org.mule.modules.salesforce.config;

import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectorConfig;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.mule.api.ConnectionException;
import org.mule.api.ConnectionExceptionCode;
import org.mule.modules.salesforce.HttpClientService;
import org.mule.modules.salesforce.config.login.AuthenticationContext;
import org.mule.modules.salesforce.config.login.BasicAuthRequest;
import org.mule.modules.salesforce.config.login.LoginService;
import org.mule.modules.salesforce.config.login.LoginServiceImpl;
import org.mule.modules.salesforce.config.tracking.ConnectionTracker;
import org.mule.modules.salesforce.exception.SalesforceException;
import org.mule.modules.salesforce.transport.transformer.JsonInputStreamToMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class allows each operation to receive a SalesforceAPI object that communicates with a specific
 * Salesforce Username and Password
 */
public class CachedSalesforceOAuthUserPasswordConfig extends AbstractCachedOAuthConfig {

    private static final Logger logger = LoggerFactory.getLogger(CachedSalesforceOAuthUserPasswordConfig.class);
    /**
     * Kept here instead of in the parent, and returned by getUsername.
     */
    private String username;
    private String password;
    private String consumerKey;
    private String consumerSecret;

    private String securityToken;
    private String tokenEndpoint;
    /**
     * Handed to the parent through isDisableSessionInvalidationActive.
     */
    private boolean disableSessionInvalidation;
    public CachedSalesforceOAuthUserPasswordConfig() {

    }

    /**
     * Builds a new LoginService on each call from the parent's proxy and timeout settings. Every
     * failure inside the try, whether from login, postAuthorization or the keep-alive start,
     * becomes one ConnectionException with a null code and a fixed message, keeping the original
     * as its cause.
     */
    public void connect(String consumerKey, String consumerSecret, String username, String password, String securityToken, String tokenEndpoint, boolean disableSessionInvalidation)
            throws ConnectionException {
        this.password = password;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.securityToken = securityToken;
        this.tokenEndpoint = tokenEndpoint;
        LoginService loginService = new LoginServiceImpl(new HttpClientService(getProxyHost(), getProxyPortAsInteger(), getProxyUsername(), getProxyPassword(), getConnectionTimeout(), getReadTimeout()), new JsonInputStreamToMap());
        try {
            this.username = username;
            this.disableSessionInvalidation = disableSessionInvalidation;

            // Login runs before any token is written, so a failed login leaves the token fields as
            // they were.
            AuthenticationContext authenticationContext = loginService.login(buildBasicAuthRequest(consumerKey, consumerSecret, tokenEndpoint, username, password, securityToken));

            setOAuth2AccessToken(authenticationContext.getAccessToken());
            setOAuth2instanceId(authenticationContext.getInstanceUrl());

            // Called only once both the access token and the instance URL are set.
            postAuthorization();

            if (useKeepAlive) {
                startKeepAliveFeature(getPartnerConnection());
            }

        } catch (Exception e) {
            logger.error("Failed establishing connection with salesforce", e);
            throw new ConnectionException(null, null, "Failed establishing connection with salesforce", e);
        }

    }

    /**
     * A blank token, null or whitespace only, adds nothing. Password pw with token TOK becomes
     * pwTOK; with a token of two spaces it stays pw.
     */
    private BasicAuthRequest buildBasicAuthRequest(String consumerKey, String consumerSecret, String tokenEndpoint, String username, String password, String securityToken) {

        BasicAuthRequest basicAuthRequest = new BasicAuthRequest();
        basicAuthRequest.setClientId(consumerKey);
        basicAuthRequest.setClientSecret(consumerSecret);
        basicAuthRequest.setUrl(tokenEndpoint);
        basicAuthRequest.setUsername(username);
        basicAuthRequest.setPassword(password + (StringUtils.isBlank(securityToken) ? "" : securityToken));

        return basicAuthRequest;
    }

    /**
     * Only the Apex classes check runs after connect, and its SalesforceException is rewrapped as
     * UNKNOWN.
     */
    public void validateConfiguration(String consumerKey, String consumerSecret, String username, String password, String securityToken, String tokenEndpoint,
                                      boolean disableSessionInvalidation) throws ConnectionException {
        connect(consumerKey, consumerSecret, username, password, securityToken, tokenEndpoint, disableSessionInvalidation);

        try {
            validateApexClassesConfiguration();
        } catch (SalesforceException e) {
            throw new ConnectionException(ConnectionExceptionCode.UNKNOWN, null, e.getMessage(), e);
        }
    }

    @Override
    public void destroySession() {
        super.destroySession();
    }

    @Override
    protected boolean isDisableSessionInvalidationActive() {
        return disableSessionInvalidation;
    }

    /**
     * The OAuth access token is reported as the session id, so it is null before the first
     * successful connect.
     */
    @Override
    @Nullable public String getSessionId() {
        return getOAuth2AccessToken();
    }

    /**
     * Returns the name saved by connect, which is null before the first call.
     */
    @Override
    public String getUsername() {
        return username;
    }

    /**
     * Replays connect with every value saved by the last call, including the flag.
     */
    @Override
    public void recreateSession() throws ConnectionException {
        destroySession();
        connect(consumerKey, consumerSecret, username, password, securityToken, tokenEndpoint, disableSessionInvalidation);
    }
    
    /**
     * A missing connection, config or session id returns false without a network call. A failed
     * server-timestamp call returns false and removes this config from ConnectionTracker.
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
