/*
 * Builds the form parameters of an OAuth 2 grant and turns the token endpoint's JSON answer into
 * an AuthenticationContext. login fills the username-password grant from a BasicAuthRequest and
 * passes it to requestToken. requestToken posts the parameters through the injected
 * HttpClientService and parses the response stream with JsonInputStreamToMap.
 */
package org.mule.modules.salesforce.config.login;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.modules.salesforce.HttpClientService;
import org.mule.modules.salesforce.exception.SalesforceException;
import org.mule.modules.salesforce.transport.transformer.JsonInputStreamToMap;

/**
 * Posts the grant to the token endpoint and reads its JSON answer.
 */
public class LoginServiceImpl implements LoginService {
    private final HttpClientService httpClientService;
    private final JsonInputStreamToMap jsonInputStreamToMap;

    public LoginServiceImpl(HttpClientService httpClientService, JsonInputStreamToMap jsonInputStreamToMap) {
        this.httpClientService = httpClientService;
        this.jsonInputStreamToMap = jsonInputStreamToMap;
    }

    @Override
    public AuthenticationContext login(BasicAuthRequest request) throws Exception {
        // A LinkedHashMap keeps insertion order, so the parameters iterate grant_type first and
        // the user's password last.
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("grant_type", "password");
        parameters.put("client_id", request.getClientId());
        parameters.put("client_secret", request.getClientSecret());
        parameters.put("username", request.getUsername());
        parameters.put("password", request.getPassword());
        return requestToken(request.getUrl(), parameters);
    }

    /**
     * An answer carrying "error" is refused with its description.
     */
    @Override
    public AuthenticationContext requestToken(String tokenEndpoint, Map<String, String> parameters) throws Exception {
        Map<?, ?> answer = (Map<?, ?>) jsonInputStreamToMap.transform(httpClientService.post(tokenEndpoint, parameters));
        // A missing access_token is refused even without an error field, and then both
        // placeholders print null, as in "Token request refused: null (null)".
        if (answer.get("error") != null || answer.get("access_token") == null) {
            throw new SalesforceException(String.format("Token request refused: %s (%s)", answer.get("error"), answer.get("error_description")));
        }
        return new AuthenticationContext((String) answer.get("access_token"), (String) answer.get("instance_url"));
    }
}
