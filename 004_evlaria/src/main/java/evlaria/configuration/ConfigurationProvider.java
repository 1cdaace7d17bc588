/*
 * Holds the app's current configuration. It loads the configuration lazily from key-value storage
 * under the "config" key, replaces it with JSON from remote fetches, and resets it on clear. Every
 * change is reported to the change notifier as an old/new pair, and a newly saved configuration is
 * also passed to the consumer. The default configuration, built from no JSON, is cached and stands
 * in whenever nothing valid is stored.
 */
package evlaria.configuration;

import app.config.ConfigFetchCallbackImpl;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.lifecycle.LiveData;

import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.models.AppConfiguration;
import evlaria.models.configuration.Configuration;
import evlaria.models.configuration.ConfigurationConsumer;
import evlaria.providers.ConfigProvider;
import evlaria.storage.kvs.KeyValueStorage;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationProvider implements ConfigProvider,
        ConfigurationUpdater, RemoteConfigurationUpdater, IConfigChangeNotifier {

    public static final String TAG = "ConfigurationProvider";

    @NonNull
    public final AppConfiguration appConfiguration;
    @NonNull
    public final KeyValueStorage keyValueStorage;
    @Nullable
    public Configuration currentConfiguration;
    @NonNull
    public final ConfigurationConsumer consumer;
    @NonNull
    public final ConfigurationFetcher configurationFetcher;
    @NonNull
    public final ConfigChangeNotifier configChangeNotifier;
    public Configuration defaultConfiguration;

    public ConfigurationProvider(@NonNull AppConfiguration appConfiguration,
                                 @NonNull KeyValueStorage keyValueStorage,
                                 @NonNull ConfigurationFetcher configurationFetcher,
                                 @NonNull ConfigurationConsumer consumer,
                                 @NonNull ConfigChangeNotifier configChangeNotifier) {
        this.appConfiguration = appConfiguration;
        this.keyValueStorage = keyValueStorage;
        this.consumer = consumer;
        this.configurationFetcher = configurationFetcher;
        this.configChangeNotifier = configChangeNotifier;
    }



    @Override
    @NonNull
    public Configuration getConfiguration() {
        // The first read after construction or after a clear loads from storage and reports the
        // move from the default to whatever was loaded, which may itself be the default.
        if (currentConfiguration == null) {
            Configuration oldConfig = getDefaultConfiguration();
            currentConfiguration = getConfigFromLocalStorage();
            configChangeNotifier.onConfigUpdate(oldConfig, currentConfiguration);
        }
        return currentConfiguration;
    }


    @NonNull
    @Override
    public LiveData<Collection<Long>> teamIdsUpdateLiveData() {
        return configChangeNotifier.teamIdsUpdateLiveData();
    }

    @NonNull
    @Override
    public LiveData<ConfigUpdate> configurationUpdateLiveData() {
        return configChangeNotifier.configurationUpdateLiveData();
    }

    public void clearConfiguration() {
        // Only report when a configuration was loaded; otherwise there is no loaded configuration
        // to move away from.
        if (currentConfiguration != null) {
            configChangeNotifier.onConfigUpdate(currentConfiguration, getDefaultConfiguration());
        }
        // Writing an empty value makes the next getConfigFromLocalStorage fall back to the
        // default, and nulling currentConfiguration forces that reload on the next read.
        keyValueStorage.save("config", "");
        configurationFetcher.clear();
        currentConfiguration = null;
        BringgLog.info(TAG, "configuration cleared");
    }


    @Override
    public void updateConfiguration(@NonNull JSONObject configJson) throws JSONException {
        saveConfiguration(configJson);
    }

    @Override
    public void updateAppConfigurationFromRemote() {
        // Skips the network when the last successful fetch is under an hour old; the fetch
        // callback is given this provider.
        if (configurationFetcher.needsRefresh())
            configurationFetcher.fetchConfiguration(new ConfigFetchCallbackImpl(this));
    }

    @NonNull
    public Configuration getConfigFromLocalStorage() {
        Configuration config;
        String savedConfig = keyValueStorage.getString("config");
        if (savedConfig.isEmpty()) {
            config = createConfiguration(null);
        } else {
            JSONObject savedConfigJson = null;
            // A corrupt stored string leaves savedConfigJson null, so the default configuration is
            // used instead of an exception propagating.
            try {
                savedConfigJson = new JSONObject(savedConfig);
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse config: " + e.getMessage());
            }
            config = createConfiguration(savedConfigJson);
        }
        return config;
    }

    @VisibleForTesting
    @NonNull
    public Configuration createConfiguration(@Nullable JSONObject jsonObject) {
        if (jsonObject == null) {
            return getDefaultConfiguration();
        }
        return new Configuration(jsonObject, appConfiguration);
    }

    public void clearOngoingRequests() {
        configurationFetcher.clear();
    }

    public final void saveConfiguration(@NonNull JSONObject jsonObject) throws JSONException {
        BringgLog.info(LogTag.GET_CONFIG, "success");
        // The fetch time is written into the JSON itself, so it is persisted with the config and
        // passed on to the new Configuration.
        jsonObject.putOpt("configLastUpdate",
                System.currentTimeMillis());
        keyValueStorage.save("config",
                jsonObject.toString());
        // The old configuration is copied before currentConfiguration is replaced, which gives the
        // notifier a snapshot to compare against.
        Configuration oldConfig = getConfiguration().copy();
        currentConfiguration = createConfiguration(jsonObject);
        // The consumer hears of the new configuration before the change notifier reports the
        // old/new pair.
        consumer.onNewConfigurationSuccess(currentConfiguration);
        configChangeNotifier.onConfigUpdate(oldConfig, currentConfiguration);

    }

    @NonNull
    public final Configuration getDefaultConfiguration() {
        // Built once and reused, so every fallback returns the same default instance.
        if (defaultConfiguration == null) {
            defaultConfiguration = new Configuration(null, appConfiguration);
        }
        return defaultConfiguration;
    }
}
