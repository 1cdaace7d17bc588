package org.mule.modules.salesforce.config.login;

/**
 * What a token endpoint answers: the access token and the URL of the instance to use it on.
 */
public class AuthenticationContext {
    private final String accessToken;
    private final String instanceUrl;

    public AuthenticationContext(String accessToken, String instanceUrl) {
        this.accessToken = accessToken;
        this.instanceUrl = instanceUrl;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getInstanceUrl() {
        return instanceUrl;
    }
}
