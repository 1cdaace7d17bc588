/*
 * Keeps the chosen environment, the region, the default region, the selected server JSON and the
 * endpoint config JSON in public fields. The constructor loads each field from key-value storage,
 * and saves write it back. EndPointConfigProvider writes selectedServer and storage directly and
 * registers as the single config-change listener. updateEnvironmentConfig records a config per
 * environment. For the current environment it also refreshes the default region, may reset the
 * region and selected server, stores the endpoint JSON and then notifies the listener.
 */
package evlaria.account;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.enums.BringgEnvironment;
import evlaria.connection.http.models.EnvironmentConfig;
import evlaria.connection.http.models.ServerConfig;
import evlaria.logging.BringgLog;
import evlaria.storage.kvs.KeyValueStorage;

import java.util.EnumMap;

public class EnvironmentStore {

    public static final String KEY_ENVIRONMENT = "environment";

    public static final String KEY_SELECTED_SERVER = "selected_server";

    public static final String KEY_REGION = "environment_region";

    @NonNull
    public final KeyValueStorage storage;
    public String region;
    public String defaultRegion;
    public String selectedServer;
    public String endPointConfigFile;
    public BringgEnvironment environment;

    @Nullable
    public EnvironmentConfigChangedListener environmentConfigChangedListener;

    /**
     * Latest config per environment. Configs for non-current environments are kept here but change
     * no other state.
     */
    public final EnumMap<BringgEnvironment, EnvironmentConfig> environmentConfigs = new EnumMap<>(BringgEnvironment.class);

    public EnvironmentStore(@NonNull KeyValueStorage storage) {
        this.storage = storage;
        this.region = storage.getString(KEY_REGION);
        // Falls back to "us-east-1" when no default region has been stored.
        this.defaultRegion = storage.getStringWithDefault("default_region", "us-east-1");
        this.selectedServer = storage.getString(KEY_SELECTED_SERVER);
        // The whole endpoint config JSON is stored under the key "paths".
        this.endPointConfigFile = storage.getString("paths");
        this.environment = BringgEnvironment.from(storage.getString(KEY_ENVIRONMENT));
    }

    @NonNull
    public String getDefaultRegion() {
        return defaultRegion;
    }

    @NonNull
    public String getRegion() {
        return region;
    }

    @NonNull
    public BringgEnvironment getEnvironment() {
        return environment;
    }

    @NonNull
    public String getEndPointConfigFile() {
        return endPointConfigFile;
    }

    @NonNull
    public String getSelectedServer() {
        return selectedServer;
    }

    /**
     * Only stores the value; no region listener is called here.
     */
    public void saveRegion(@NonNull final String region) {
        this.region = region;
        storage.save(KEY_REGION, region);
    }

    public void saveEnvironment(@NonNull final BringgEnvironment environment) {
        this.environment = environment;
        storage.save(KEY_ENVIRONMENT, environment.getValue());
    }

    public void setEnvironmentConfigChangedListener(@Nullable EnvironmentConfigChangedListener environmentConfigChangedListener) {
        this.environmentConfigChangedListener = environmentConfigChangedListener;
    }

    /**
     * Writes all five values back under the same keys the constructor reads.
     */
    public void persist() {
        storage.save(KEY_REGION, region);
        storage.save("default_region", defaultRegion);
        storage.save(KEY_ENVIRONMENT, environment.getValue());
        storage.save(KEY_SELECTED_SERVER, selectedServer);
        storage.save("paths", endPointConfigFile);
    }

    public void updateEnvironmentConfig(@NonNull BringgEnvironment environment, @NonNull EnvironmentConfig environmentConfig) {
        // The config is recorded even if it is then ignored because it has no regions.
        environmentConfigs.put(environment, environmentConfig);
        if (environment == this.environment) {
            // A config without regions is rejected before any field or storage value changes.
            if (!environmentConfig.hasRegions()) {
                BringgLog.error("EnvironmentStore", "ignoring environmentConfig with empty regions, \nenvironmentConfig=" + environmentConfig.getJson());
                return;
            }
            defaultRegion = environmentConfig.getDefaultRegion();
            storage.save("default_region", defaultRegion);

            String region = getRegion();
            // The region is reset when it is empty or absent from the new config, but never when
            // it is "local". For example, a stored "eu-west-1" that is missing from the config is
            // replaced by the config's default region.
            final boolean regionSaveNeeded = !region.equals("local") && (region.isEmpty() || !environmentConfig.isRegionExists(region));
            if (regionSaveNeeded) {
                saveRegion(defaultRegion);
                final ServerConfig defaultConfig = environmentConfig.getServerConfigByRegion(defaultRegion);
                // If the default region has no server config, the previous selected server is
                // kept.
                if (defaultConfig != null) {
                    selectedServer = defaultConfig.getAsJsonString();
                    storage.save(KEY_SELECTED_SERVER, selectedServer);
                }
            }

            // Stored before notifying, so the listener's cached config has JSON equal to this
            // text. EndPointConfigProvider.getEnvironmentConfig then reuses it instead of
            // reparsing.
            endPointConfigFile = environmentConfig.getJson().toString();
            storage.save("paths", endPointConfigFile);
            if (environmentConfigChangedListener != null) {
                environmentConfigChangedListener.onEnvironmentConfigChanged(environmentConfig);
            }
        }
    }

    @Nullable
    public EnvironmentConfig getEnvironmentConfig(@NonNull BringgEnvironment bringgEnvironment) {
        // Null for any environment that has not been updated since construction.
        return environmentConfigs.get(bringgEnvironment);
    }
}
