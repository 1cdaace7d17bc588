/*
 * Holds whether ETA-to-home reporting is on and how often, read once from a JSON object; a null
 * object gives off and 60000 ms, one minute.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Estimated arrival reporting, from "eta_config".
 */
public class ETAConfiguration {
    private final boolean etaToHomeEnabled;
    private final long etaToHomeIntervalMillis;

    public ETAConfiguration() {
        this(null);
    }

    public ETAConfiguration(@Nullable JSONObject json) {
        etaToHomeEnabled = json != null ? json.optBoolean("eta_to_home_enabled", false) : false;
        // The 60000 ms fallback covers a null object and a missing or non-numeric key, but an
        // explicit 0 sent by the server is kept as 0.
        etaToHomeIntervalMillis = json != null ? json.optLong("eta_to_home_interval_millis", 60000L) : 60000L;
    }

    public boolean isEtaToHomeEnabled() {
        return etaToHomeEnabled;
    }

    public long getEtaToHomeIntervalMillis() {
        return etaToHomeIntervalMillis;
    }

}
