/*
 * Holds how often locations are requested, normally and on low battery, plus distance and speed
 * thresholds, read once from a JSON object. A null object gives 30000 ms, 120000 ms, 500 and 5.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How often the device is asked for locations, from "GPS".
 */
public class LocationUpdateConfiguration {
    private final long locationUpdateIntervalMillis;
    private final long lowBatteryLocationUpdateIntervalMillis;
    private final int distanceThresholdInMeters;
    private final float speedThreshold;

    public LocationUpdateConfiguration() {
        this(null);
    }

    public LocationUpdateConfiguration(@Nullable JSONObject json) {
        locationUpdateIntervalMillis = json != null ? json.optLong("update_interval_millis", 30000L) : 30000L;
        // The low-battery fallback of 120000 ms is two minutes, four times the normal 30000 ms
        // fallback.
        lowBatteryLocationUpdateIntervalMillis = json != null ? json.optLong("low_battery_update_interval_millis", 120000L) : 120000L;
        distanceThresholdInMeters = json != null ? json.optInt("distance_threshold", 500) : 500;
        // optDouble returns a double that is narrowed to float, so 7.25 becomes 7.25f; a missing
        // or non-numeric value gives 5.
        speedThreshold = json != null ? (float) json.optDouble("speed_threshold", 5f) : 5f;
    }

    public long getLocationUpdateIntervalMillis() {
        return locationUpdateIntervalMillis;
    }

    public long getLowBatteryLocationUpdateIntervalMillis() {
        return lowBatteryLocationUpdateIntervalMillis;
    }

    public int getDistanceThresholdInMeters() {
        return distanceThresholdInMeters;
    }

    public float getSpeedThreshold() {
        return speedThreshold;
    }

}
