package evlaria;

import androidx.annotation.NonNull;

import evlaria.models.configuration.ApiKeyConfig;

/**
 * The settings of the merchant configuration that the API requests follow.
 */
public interface ApiConfigProvider {
    /** Accepting a task waits for the server's answer. */
    boolean isWaitForAcceptReply();

    /** Long-running requests are answered later (polled) instead of at once. */
    boolean isEnableAlraVioRequest();

    @NonNull
    ApiKeyConfig getApiKeyConfig();
}
