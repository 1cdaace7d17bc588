package org.mule.modules.salesforce.config.login;

import java.util.Map;

/**
 * Gets an OAuth 2 access token from a token endpoint.
 */
public interface LoginService {

    /**
     * Username-password flow.
     */
    AuthenticationContext login(BasicAuthRequest request) throws Exception;

    /**
     * Any grant: the parameters are posted as they are.
     */
    AuthenticationContext requestToken(String tokenEndpoint, Map<String, String> parameters) throws Exception;
}
