/*
 * Reads the single take-over flag from a JSON object at construction; a null object or an absent
 * key leaves it false.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Whether the driver may take over tasks of other drivers.
 */
public class TakeOwnershipConfig implements TakeOwnershipConfiguration {
    private final boolean enabled;

    public TakeOwnershipConfig() {
        this(null);
    }

    public TakeOwnershipConfig(@Nullable JSONObject json) {
        // Fixed at construction, so a changed configuration needs a new instance.
        enabled = json != null ? json.optBoolean("allow_take_ownership", false) : false;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
