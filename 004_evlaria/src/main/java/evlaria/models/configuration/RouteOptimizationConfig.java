/*
 * Reads one route-optimization switch from a JSON object, false when the object is null or the key
 * is absent.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Whether the driver may optimize the route, from "route_optimization".
 */
public class RouteOptimizationConfig {
    private final boolean enabled;

    public RouteOptimizationConfig() {
        this(null);
    }

    /**
     * Set once here; a new configuration needs a new instance.
     */
    public RouteOptimizationConfig(@Nullable JSONObject json) {
        enabled = json != null ? json.optBoolean("enabled", false) : false;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
