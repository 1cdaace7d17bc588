/*
 * Works out backend API and realtime URLs from two sources: a selected server configuration and
 * the environment's per-region server list, which is parsed from the endpoint JSON held by
 * EnvironmentStore. The constructor registers this object as the store's environment-config
 * listener, so the parsed config cache is replaced whenever the store applies a new config. A
 * region change picks a server config and writes it to this object, to the store's field and to
 * storage together. Region lookups fall back in a fixed order: the freshly parsed config, then the
 * cached config, then the selected server. After that comes the configuration's realtime URL or a
 * hard-coded API URL.
 */
package evlaria.account;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import evlaria.connection.http.models.EnvironmentConfig;
import evlaria.connection.http.models.ServerConfig;
import evlaria.logging.BringgLog;
import evlaria.providers.ConfigProvider;
import evlaria.util.Utils;
import evlaria.util.ext.StringExtensions;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * contains the configuration for the backend endpoints (api or realtime)
 * this configuration is determined by the environment (and endpoint config file if this is for development) and region
 * <p>
 * environment and region are set by the user according to defaults or if it's for development environment the developer can set the region to local and have a custom endpoint root urls for api and realtime
 *
 */
public class EndPointConfigProvider implements EndPointConfig, RegionChangedListener, EnvironmentConfigChangedListener {

    private static final String TAG = "EndPointConfigProvider";

    @NonNull public final ConfigProvider configProvider;
    @NonNull public final EnvironmentStore environmentStore;

    /**
     * Stays null until it is set by a region change or restored from storage by
     * getSelectedServerConfig.
     */
    @Nullable
    public ServerConfig selectedServerConfig;

    /**
     * Holds the last parsed or listener-supplied config. getEnvironmentConfig reuses it only while
     * its JSON text matches the stored endpoint file.
     */
    @Nullable
    public EnvironmentConfig environmentConfig;

    public EndPointConfigProvider(@NonNull ConfigProvider configProvider, @NonNull EnvironmentStore environmentStore) {
        this.configProvider = configProvider;
        this.environmentStore = environmentStore;
        // EnvironmentStore keeps a single listener, so this replaces any listener registered
        // before.
        environmentStore.setEnvironmentConfigChangedListener(this);
    }


    /**
     * This method reads the field directly rather than calling getSelectedServerConfig. A
     * selection that is stored but not yet restored is therefore skipped, and the stored region's
     * entry or the hard-coded URL is used.
     */
    @Override
    @NonNull
    public String getApiEndpoint() {
        //selected server takes precedence if it's set
        if (selectedServerConfig != null) {
            return Utils.getFixedApiUrl(selectedServerConfig.getApiEndpoint());
        } else {
            //use serverList or fallback
            final ServerConfig regionConfig = getEnvironmentConfig().getServerConfigByRegion(environmentStore.getRegion());
            if (regionConfig != null) {
                return Utils.getFixedApiUrl(regionConfig.getApiEndpoint());
            } else {
                return "https://driver-api.platform.example/api";
            }
        }
    }

    /**
     * An empty stored file yields a new empty config. A cached config is returned only when its
     * JSON string equals the stored text exactly. Otherwise the text is parsed and cached. If
     * parsing fails, the error is logged and an empty config is returned, which is not cached.
     */
    @NonNull
    public EnvironmentConfig getEnvironmentConfig() {
        String endPointsJson = environmentStore.getEndPointConfigFile();
        if (StringExtensions.isNullOrEmpty(endPointsJson)) {
            return new EnvironmentConfig();
        }
        if (environmentConfig != null && environmentConfig.getJson().toString().equals(endPointsJson)) {
            return environmentConfig;
        }
        try {
            return environmentConfig = new EnvironmentConfig(new JSONObject(endPointsJson));
        } catch (JSONException e) {
            BringgLog.error(TAG, "error converting environment to json, " + Utils.stackTraceToString(e));
        }
        return new EnvironmentConfig();
    }

    /**
     * The list goes to whichever object getEnvironmentConfig returns. That is the cached instance
     * only when the stored JSON is non-empty and either matches the cache or parses.
     */
    public void setServerList(@NonNull Collection<ServerConfig> serverList) {
        getEnvironmentConfig().setServerList(serverList);
    }


    /**
     * called when user changes the region
     */
    @Override
    public void onRegionChanged(@NotNull String region) {
        // For "local" this resolves to the current selected server, so the same config is written
        // back. When nothing is found, only an error is logged and the previous selection stays.
        ServerConfig regionData = getServerConfigForRegion(region);

        if (regionData != null) {
            setSelectedServerConfig(regionData);
        } else {
            BringgLog.error(TAG, "server config not found for region " + region + ", config="+ getEnvironmentConfig().getJson());
        }
    }

    /**
     * Writes the same value in three places: this field, the store's in-memory copy and storage.
     * This keeps getSelectedServerConfig and EnvironmentStore.persist in agreement.
     */
    public void setSelectedServerConfig(@NonNull ServerConfig serverConfig) {
        this.selectedServerConfig = serverConfig;
        String selectedServerJson = serverConfig.getAsJsonString();
        environmentStore.selectedServer = selectedServerJson;
        environmentStore.storage.save(EnvironmentStore.KEY_SELECTED_SERVER, selectedServerJson);
        BringgLog.info(TAG, "selected server set, config=" + serverConfig);

    }

    /**
     * @return the selected server config, restored from the stored selection if not set yet
     */
    @Override
    @Nullable
    public ServerConfig getSelectedServerConfig() {
        // Restores lazily. The stored JSON is read as an object whose first key is the server
        // name, so {"name": {...}} becomes a ServerConfig named "name". A parse failure leaves the
        // field null, and the next call tries again.
        if (selectedServerConfig == null) {
            String selectedServer = environmentStore.getSelectedServer();
            if (!TextUtils.isEmpty(selectedServer)){
                try {
                    JSONObject root = new JSONObject(selectedServer);
                    String rootName = root.keys().next();
                    selectedServerConfig = new ServerConfig(rootName, root.getJSONObject(rootName));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return selectedServerConfig;
    }


    @VisibleForTesting
    @Nullable
    public ServerConfig getServerConfigForRegion(@NonNull String region) {
        // The local region has no entry in the server list; it always uses the selected server.
        if ("local".equals(region)) {
            return getSelectedServerConfig();
        }
        ServerConfig regionConfig = getEnvironmentConfig().getServerConfigByRegion(region);
        if (regionConfig == null) {
            // Building this message calls getApiEndpoint and getSelectedServerConfig. The second
            // call can restore the stored selection as a side effect.
            BringgLog.error(TAG, "missing region config, region=" + region + ", apiEndpoint=" + getApiEndpoint() + ", selectedServerConfig=" + getSelectedServerConfig() + ", environmentConfig=" + environmentConfig);

            // The cached field can differ from the freshly resolved config, for example when the
            // stored JSON is empty or fails to parse but an earlier config was cached.
            regionConfig = environmentConfig == null ? null : environmentConfig.getServerConfigByRegion(region);
            if (regionConfig == null) {
                regionConfig = getSelectedServerConfig();
                BringgLog.warn(TAG, "couldn't find region fallback using selected region config, using=" + regionConfig);
            } else {
                BringgLog.warn(TAG, "couldn't find region, using fallback from environmentConfig, using=" + regionConfig);
            }

            // A non-fatal error is reported whenever the primary lookup misses, even when a
            // fallback was found.
            BringgLog.nonFatal(TAG, "http region error", new IllegalStateException("region " + region + " has no endpoint config"));
        }
        BringgLog.info(TAG, "current region=[" + region + "], regionConfig=" + regionConfig);

        return regionConfig;
    }

    @Override
    public String getRealtimeUrl(@NonNull String region) {
        // When no config is found, the realtime URL comes from the app configuration instead of
        // the server list.
        final ServerConfig regionConfig = getServerConfigForRegion(region);
        if (regionConfig == null) {
            String fallbackUrl = configProvider.getConfiguration().getRealTimeUrl();
            BringgLog.error(TAG, "missing region config, region=" + region + " using fallback realtime url from configuration, url=" + fallbackUrl);
            return fallbackUrl;
        } else {
            return regionConfig.getRealtimeUrl();
        }
    }

    @Override
    public String getApiUrl(@NonNull String region) {
        final ServerConfig regionConfig = getServerConfigForRegion(region);
        if (regionConfig != null) {
            String configuredEndpoint = regionConfig.getApiEndpoint();
            // A config without an API endpoint yields an empty string rather than the hard-coded
            // fallback.
            if (configuredEndpoint == null) {
                return "";
            }
            if (!configuredEndpoint.startsWith("http://") && !configuredEndpoint.startsWith("https://")) {
                //assuming http if missing
                configuredEndpoint = "http://" + configuredEndpoint;
            }
            if (!configuredEndpoint.endsWith("/api")) {
                //assuming /api/ if missing
                configuredEndpoint = configuredEndpoint + "/api";
            }
            return configuredEndpoint;
        } else {
            String fallback = "https://driver-api.platform.example/api";
            BringgLog.error(TAG, "missing region config, region=" + region + " using hard-coded fallback url=" + fallback);
            return fallback;
        }
    }

    @Override
    public boolean isLocal(@NonNull String region) {
        final ServerConfig regionConfig = getServerConfigForRegion(region);
        // A missing region config counts as not local.
        return regionConfig != null && regionConfig.isLocal();
    }

    @Override
    public void onEnvironmentConfigChanged(@NonNull EnvironmentConfig environmentConfig) {
        BringgLog.info(TAG, "new EnvironmentConfig=" + environmentConfig);
        // Replaces only the cache. getEnvironmentConfig still checks it against the stored
        // endpoint file before using it.
        this.environmentConfig = environmentConfig;
    }
}
