/*
 * Reads two service keys once at construction from an optional JSON object. Each key falls back to
 * an empty string, so neither getter returns null.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keys of outside services the app may use, from "mobile_api_keys".
 */
public class ApiKeyConfig {
    private final String googleMapsApiKey;
    private final String googleDirectionsApiKey;

    public ApiKeyConfig() {
        this(null);
    }

    public ApiKeyConfig(@Nullable JSONObject json) {
        // Checking isNull first makes a JSON null give the empty fallback instead of the text
        // "null" that optString would return.
        googleMapsApiKey = json != null && !json.isNull("google_maps") ? json.optString("google_maps", "") : "";
        googleDirectionsApiKey = json != null && !json.isNull("google_directions") ? json.optString("google_directions", "") : "";
    }

    public String getGoogleMapsApiKey() {
        return googleMapsApiKey;
    }

    public String getGoogleDirectionsApiKey() {
        return googleDirectionsApiKey;
    }

}
