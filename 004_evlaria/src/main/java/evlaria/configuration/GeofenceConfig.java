/*
 * Reads the geofence radii and the smart-alerts flag once, from optional JSON, into final fields
 * that the getters return unchanged. Without JSON, or when a key is missing or unreadable as the
 * right type, a field falls back to its default: 100 for the check-in radii, 150 for the checkout
 * radii, and false for smart alerts.
 */
package evlaria.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Radii of the geofences around homes and stops, in meters.
 */
public class GeofenceConfig {
    private final int homeCheckInRadius;
    private final int homeCheckoutRadius;
    private final int checkInGeofenceRadius;
    private final int checkoutGeofenceRadius;
    private final boolean smartAlerts;

    public GeofenceConfig() {
        this((JSONObject) null);
    }

    public GeofenceConfig(@Nullable JSONObject json) {
        // optInt also accepts a numeric string, so "120" gives 120, while "far" gives the default
        // of 100.
        homeCheckInRadius = json != null ? json.optInt("home_check_in_radius", 100) : 100;
        homeCheckoutRadius = json != null ? json.optInt("home_checkout_radius", 150) : 150;
        checkInGeofenceRadius = json != null ? json.optInt("check_in_geofence_radius", 100) : 100;
        checkoutGeofenceRadius = json != null ? json.optInt("checkout_geofence_radius", 150) : 150;
        smartAlerts = json != null ? json.optBoolean("use_smart_alerts", false) : false;
    }

    public int getHomeCheckInRadius() {
        return homeCheckInRadius;
    }

    public int getHomeCheckoutRadius() {
        return homeCheckoutRadius;
    }

    public int getCheckInGeofenceRadius() {
        return checkInGeofenceRadius;
    }

    public int getCheckoutGeofenceRadius() {
        return checkoutGeofenceRadius;
    }

    public boolean useSmartAlerts() {
        return smartAlerts;
    }

}
