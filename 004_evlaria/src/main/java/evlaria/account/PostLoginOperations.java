/*
 * Runs after a successful login. It applies the configuration that came with the login, then reads
 * the merchant configuration back to decide whether to fetch remote translations, and finally
 * reports success to the login callback. The order matters, because the translation check reads
 * the configuration only after it has been updated.
 */
package evlaria.account;

import androidx.annotation.NonNull;

import evlaria.configuration.ConfigurationUpdater;
import evlaria.configuration.resources.ResourceUpdater;
import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.providers.ConfigProvider;

import org.json.JSONObject;

/**
 * What follows a successful login: the merchant configuration that came with it is applied, the
 * merchant's texts are fetched when it uses them, and the login is reported done.
 */
public class PostLoginOperations {
    @NonNull
    private final ConfigurationUpdater configurationUpdater;
    @NonNull
    private final ConfigProvider configProvider;
    @NonNull
    private final ResourceUpdater resourceUpdater;

    public PostLoginOperations(@NonNull ConfigurationUpdater configurationUpdater, @NonNull ConfigProvider configProvider,
                               @NonNull ResourceUpdater resourceUpdater) {
        this.configurationUpdater = configurationUpdater;
        this.configProvider = configProvider;
        this.resourceUpdater = resourceUpdater;
    }

    public void perform(@NonNull LoginCallback callback, @NonNull JSONObject configuration) throws Exception {
        // If this throws, the exception leaves perform and onLoginSuccess is not called.
        configurationUpdater.updateConfiguration(configuration);
        if (configProvider.getConfiguration().isRemoteTranslationsEnabled()) {
            // An error passed to this handler is only logged and does not prevent the success
            // call. The handler returns kotlin.Unit because it implements a Kotlin function type.
            resourceUpdater.updateStrings(error -> {
                BringgLog.error(LogTag.LOGIN, "failed updating translations after login: " + error.getMessage());
                return kotlin.Unit.INSTANCE;
            });
        }
        callback.onLoginSuccess();
    }
}
