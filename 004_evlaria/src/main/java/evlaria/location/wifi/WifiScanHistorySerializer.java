/*
 * Converts Wi-Fi scan data to and from JSON with Gson: a collection of network histories, and the
 * place-id-to-timestamp map that the detector saves. Each method catches any Throwable and logs
 * it. It then falls back to an empty map when reading, or null when writing, so no exception
 * reaches callers.
 */
package evlaria.location.wifi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import evlaria.logging.BringgLog;
import evlaria.models.WifiNetworkScanHistory;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class WifiScanHistorySerializer {

    public final Gson gson = new Gson();
    /**
     * Type tokens keep the generic element types Gson needs, which a plain class literal would
     * lose to erasure.
     */
    public final Type collectionType = new TypeToken<Collection<WifiNetworkScanHistory>>() {}.getType();
    public final Type mapType = new TypeToken<Map<String, Long>>() {}.getType();

    @NonNull
    public Map<String, Long> timeMapFromJsonString(@NonNull String savedJsonString) {
        try {
            // Gson returns null for JSON that is empty or literally "null"; that case and
            // malformed input fall back to an empty map.
            Map<String, Long> deserialized = gson.fromJson(savedJsonString, mapType);
            return deserialized != null ? deserialized : new HashMap<>();
        } catch (Throwable exception) {
            BringgLog.error("WifiScanSerializer", "error parsing placeId to wifi last seen json from string");
            return new HashMap<>();
        }
    }

    @Nullable
    public String toJsonString(Collection<WifiNetworkScanHistory> placeNetworkHistory) {
        try {
            return gson.toJson(placeNetworkHistory, collectionType);
        } catch (Throwable exception) {
            BringgLog.error("WifiScanSerializer", "error parsing wifi networks map to json");
            return null;
        }
    }

    @Nullable
    public String timeMapToJsonString(Map<String, Long> placeTimestampsMap) {
        try {
            return gson.toJson(placeTimestampsMap, mapType);
        } catch (Throwable exception) {
            BringgLog.error("WifiScanSerializer", "error parsing wifi place last seen map to json");
            return null;
        }
    }
}
