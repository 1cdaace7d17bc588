/*
 * Gets a Salesforce session through the OAuth bearer token flow of its parent, supplying the JWT
 * bearer grant type as the one piece of behaviour it adds. recreateSession tears the session down,
 * then calls connect again with the inherited consumerKey, keyStore, storePassword, principal,
 * tokenEndpoint and disableSessionInvalidation values as they stand at that moment.
 */
package org.mule.modules.salesforce.config;

import org.mule.api.ConnectionException;

/**
 * Configuration that authenticates against Salesforce using the OAuth JWT bearer token flow.
 */
public class CachedSalesforceOAuthJWTConfig extends AbstractCachedOAuthTokenBearerConfig {


    private static final String GRANT_TYPE_SAML = "urn:ietf:params:oauth:grant-type:jwt-bearer";

    public CachedSalesforceOAuthJWTConfig() {
    }

    @Override
    public void connect(String consumerKey, String keyStore, String storePassword, String principal, String tokenEndpoint, boolean disableSessionInvalidation)
            throws ConnectionException {
        super.connect(consumerKey, keyStore, storePassword, principal, tokenEndpoint, disableSessionInvalidation);
    }

    @Override
    protected String getGrantType() {
        return GRANT_TYPE_SAML;
    }

    @Override
    public void recreateSession() throws ConnectionException {
        destroySession();
        connect(consumerKey, keyStore, storePassword, principal, tokenEndpoint, disableSessionInvalidation);
    }
}
