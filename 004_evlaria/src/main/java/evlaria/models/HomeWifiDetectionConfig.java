package evlaria.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home detection by the home's Wi-Fi networks, from "wifi_detection_config".
 */
public class HomeWifiDetectionConfig {
    private final boolean useWifiToDetectGotHome;
    private final int minTimesSeen;
    private final int minLevel;

    public HomeWifiDetectionConfig(@Nullable JSONObject json) {
        useWifiToDetectGotHome = json != null ? json.optBoolean("use_wifi_to_detect_got_home", false) : false;
        minTimesSeen = json != null ? json.optInt("min_times_seen", 3) : 3;
        minLevel = json != null ? json.optInt("min_level", -80) : -80;
    }

    public boolean useWifiToDetectGotHome() {
        return useWifiToDetectGotHome;
    }

    public int getMinTimesSeen() {
        return minTimesSeen;
    }

    public int getMinLevel() {
        return minLevel;
    }

}
