/*
 * Receives the outcome of a configuration fetch: fetched JSON is saved through the provider, while
 * a failed fetch or a save that throws JSONException is reported to the provider's consumer along
 * with the configuration the provider currently returns.
 */
package app.config;

import androidx.annotation.NonNull;

import evlaria.configuration.ConfigurationFetcher;
import evlaria.configuration.ConfigurationProvider;
import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFetchCallbackImpl implements ConfigurationFetcher.FetchConfigCallback {
    public final ConfigurationProvider provider;

    public ConfigFetchCallbackImpl(ConfigurationProvider configurationProvider) {
        this.provider = configurationProvider;
    }

    @Override
    public void onFetchConfigSuccess(@NonNull JSONObject configuration) {
        try {
            this.provider.saveConfiguration(configuration);
        } catch (JSONException e) {
            e.printStackTrace();
            BringgLog.info(LogTag.GET_CONFIG, "error");
            // Code -2 marks a failure while saving fetched data, as opposed to -1 below for a
            // fetch that failed outright.
            this.provider.consumer.onNewConfigurationFailed(-2, this.provider.getConfiguration());
        }
    }

    @Override
    public void onFetchConfigFailed() {
        BringgLog.info(LogTag.GET_CONFIG, "error");
        this.provider.consumer.onNewConfigurationFailed(-1, this.provider.getConfiguration());
    }
}
