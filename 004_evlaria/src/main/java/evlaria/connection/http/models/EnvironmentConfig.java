/*
 * Parses an environment JSON into one ServerConfig per region plus a default region, and keeps the
 * same JSON object for getJson and toString. setServerList rewrites both the list and the
 * "regions" entry of that JSON, so the two stay in step. When the default region is missing, it
 * falls back to the first parsed region; after setServerList, it does the same when the default no
 * longer names a server.
 */
package evlaria.connection.http.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The servers of an environment, one per region: {"default_region": "...", "regions": {"us-east-1":
 * {"api_url": "...", "real_time_url": "..."}, ...}}.
 */
public class EnvironmentConfig {
    @NonNull
    private final JSONObject json;
    @NonNull
    private final List<ServerConfig> serverConfigurations = new ArrayList<>();
    @NonNull
    private String defaultRegion;

    public EnvironmentConfig() {
        this(new JSONObject());
    }

    public EnvironmentConfig(@NonNull JSONObject json) {
        this.json = json;
        JSONObject regions = json.optJSONObject("regions");
        if (regions != null) {
            for (Iterator<String> it = regions.keys(); it.hasNext(); ) {
                String region = it.next();
                JSONObject data = regions.optJSONObject(region);
                // Region values that are not objects are skipped.
                if (data != null) serverConfigurations.add(new ServerConfig(region, data));
            }
        }
        String region = json.optString("default_region", "");
        // For example, {"regions":{"us-east-1":{...}}} with no default_region gives "us-east-1".
        // With no regions at all, the default stays empty.
        defaultRegion = region.isEmpty() && !serverConfigurations.isEmpty() ? serverConfigurations.get(0).getRegion() : region;
    }

    @NonNull
    public JSONObject getJson() {
        return json;
    }

    @NonNull
    public List<ServerConfig> getServerConfigurations() {
        // This is the live list, so a caller's changes affect hasRegions and the lookups, but not
        // the JSON.
        return serverConfigurations;
    }

    @NonNull
    public String getDefaultRegion() {
        return defaultRegion;
    }

    public boolean hasRegions() {
        return !serverConfigurations.isEmpty();
    }

    public boolean isRegionExists(@Nullable String region) {
        return getServerConfigByRegion(region) != null;
    }

    @Nullable
    public ServerConfig getServerConfigByRegion(@Nullable String region) {
        for (ServerConfig config : serverConfigurations) {
            // This is a case-sensitive match; for duplicate regions, the first one wins.
            if (config.getRegion().equals(region)) return config;
        }
        return null;
    }

    /** Replaces the servers (and their entries in the JSON). */
    public void setServerList(@NonNull Collection<ServerConfig> serverList) {
        serverConfigurations.clear();
        serverConfigurations.addAll(serverList);
        // A fresh object replaces the old "regions" wholesale, so regions missing from serverList
        // vanish. default_region in the JSON is not updated here.
        JSONObject regions = new JSONObject();
        try {
            for (ServerConfig config : serverList) {
                regions.put(config.getRegion(), new JSONObject()
                        .put("api_url", config.getApiEndpoint())
                        .put("real_time_url", config.getRealtimeUrl()));
            }
            json.put("regions", regions);
        } catch (JSONException ignored) {
        }
        // For example, a default of "eu" with a new list holding only "us-east-1" becomes
        // "us-east-1". An empty list leaves the default unchanged.
        if (!isRegionExists(defaultRegion) && !serverConfigurations.isEmpty()) defaultRegion = serverConfigurations.get(0).getRegion();
    }

    @NonNull
    @Override
    public String toString() {
        return json.toString();
    }
}
