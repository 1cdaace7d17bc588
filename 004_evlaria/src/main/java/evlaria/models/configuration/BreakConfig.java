/*
 * Reads one flag, whether breaks are enabled, from an optional JSON object; a missing object or
 * key means disabled.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Whether the driver's breaks are on, from "breaks_configuration".
 */
public class BreakConfig {
    public final boolean enabled;

    public BreakConfig() {
        this(null);
    }

    public BreakConfig(@Nullable JSONObject json) {
        enabled = json != null ? json.optBoolean("enabled", false) : false;
    }

}
