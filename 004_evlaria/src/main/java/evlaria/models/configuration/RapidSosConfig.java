/*
 * Reads the emergency service switch and its URL once from a JSON object, giving off and an empty
 * URL when the object or keys are absent.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The emergency (Rapid SOS) service settings, from "rapid_sos".
 */
public class RapidSosConfig {
    private final boolean enabled;
    private final String url;

    public RapidSosConfig() {
        this(null);
    }

    public RapidSosConfig(@Nullable JSONObject json) {
        enabled = json != null ? json.optBoolean("enabled", false) : false;
        // The isNull check stops an explicit JSON null from being read by optString as the text
        // "null"; a missing key also lands on the empty URL.
        url = json != null && !json.isNull("url") ? json.optString("url", "") : "";
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getUrl() {
        return url;
    }

}
