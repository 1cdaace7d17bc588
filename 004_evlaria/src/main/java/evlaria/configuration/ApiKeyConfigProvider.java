/*
 * Single-method source of the API key configuration.
 */
package evlaria.configuration;

import evlaria.models.configuration.ApiKeyConfig;

public interface ApiKeyConfigProvider {
    ApiKeyConfig getApiKeyConfig();
}
