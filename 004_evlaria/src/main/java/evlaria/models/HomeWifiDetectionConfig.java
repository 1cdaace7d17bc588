/*
 * Reads Wi-Fi home-detection settings from an optional JSON object. Three values are fixed at
 * construction, and the other getters read the stored object on each call. Every getter falls back
 * to a built-in default when the object is null or the key is absent, so a missing config still
 * yields usable numbers. The private optLong and optDouble helpers carry that null check for the
 * interval and ratio settings.
 */
package evlaria.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home detection by the home's Wi-Fi networks, from "wifi_detection_config".
 */
public class HomeWifiDetectionConfig implements WifiDetectionConfig {
    private final boolean useWifiToDetectGotHome;
    private final int minTimesSeen;
    private final int minLevel;
    @Nullable
    private final JSONObject json;

    public HomeWifiDetectionConfig(@Nullable JSONObject json) {
        // Read once because it also serves as the default of useWifiDetection.
        useWifiToDetectGotHome = json != null ? json.optBoolean("use_wifi_to_detect_got_home", false) : false;
        minTimesSeen = json != null ? json.optInt("min_times_seen", 3) : 3;
        minLevel = json != null ? json.optInt("min_level", -80) : -80;
        this.json = json;
    }

    private long optLong(String name, long defaultValue) {
        return json != null ? json.optLong(name, defaultValue) : defaultValue;
    }

    private double optDouble(String name, double defaultValue) {
        return json != null ? json.optDouble(name, defaultValue) : defaultValue;
    }

    @Override
    public boolean useWifiDetection() {
        // With an object but no "use_wifi_detection" key, this returns the got-home flag. With no
        // object at all, it returns false.
        return json != null ? json.optBoolean("use_wifi_detection", useWifiToDetectGotHome) : false;
    }

    @Override
    public long getTimeBetweenGotHomeDetectionInterval() {
        return optLong("time_between_got_home_detection_ms", 30_000L);
    }

    @Override
    public long getMaxTimeDiffToConsiderAsPlaceNetworkForLearning() {
        return optLong("max_time_diff_for_learning_ms", 120_000L);
    }

    @Override
    public long getMaxTimeMillisSinceLastSeenToConsiderValid() {
        // The default is 30 days: 30 × 24 × 3,600,000 = 2,592,000,000 ms.
        return optLong("max_time_since_last_seen_ms", 30L * 24 * 3600_000L);
    }

    @Override
    public long getTimeBetweenPlaceLearningInterval() {
        return optLong("time_between_place_learning_ms", 3600_000L);
    }

    @Override
    public long getLearnPlaceExpirationTime() {
        return optLong("learn_place_expiration_ms", 600_000L);
    }

    @Override
    public long getMaxTimeFromLastWifiConnection() {
        // The default is 7 days: 7 × 24 × 3,600,000 = 604,800,000 ms.
        return optLong("max_time_from_last_connection_ms", 7L * 24 * 3600_000L);
    }

    @Override
    public float getMaxWifiNetworkLevelDiffInPercent() {
        // Read as a double ratio and narrowed to float; the default 0.3 stands for 30 percent.
        return (float) optDouble("max_level_diff_ratio", 0.3);
    }

    @Override
    public float getTimesSeenMinValueRatioInPercent() {
        return (float) optDouble("times_seen_min_ratio", 0.3);
    }

    @Override
    public int getMinInRangeNetworksForInRangeDetection() {
        return json != null ? json.optInt("min_in_range_networks", 1) : 1;
    }

    @Nullable
    @Override
    public String getNetworkNameRegex() {
        // The isNull check makes a JSON null return null instead of the text "null" that optString
        // would give for it.
        return json == null || json.isNull("network_name_regex") ? null : json.optString("network_name_regex", null);
    }

    @Override
    public boolean useWifiToDetectGotHome() {
        return useWifiToDetectGotHome;
    }

    public int getMinTimesSeen() {
        return minTimesSeen;
    }

    /**
     * Fixed at construction; the default is -80.
     */
    public int getMinLevel() {
        return minLevel;
    }

}
