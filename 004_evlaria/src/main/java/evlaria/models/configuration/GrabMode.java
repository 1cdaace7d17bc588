/*
 * Exposes grab mode's on switch and alert type as public final fields read once from a JSON
 * object; a null object or missing keys give false and 0.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Grab mode: drivers grab open tasks; how they are alerted.
 */
public class GrabMode {
    public final boolean enabled;
    public final int alertType;

    public GrabMode() {
        this(null);
    }

    public GrabMode(@Nullable JSONObject json) {
        enabled = json != null ? json.optBoolean("enabled", false) : false;
        // The alert type is kept as the raw int sent, with 0 as the fallback and no range check.
        alertType = json != null ? json.optInt("alert_type", 0) : 0;
    }

}
