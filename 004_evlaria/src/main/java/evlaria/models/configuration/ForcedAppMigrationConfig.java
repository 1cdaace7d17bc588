/*
 * Reads a migration switch and a target package name once from a JSON object, giving off and an
 * empty name when the object or keys are absent.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Whether the driver is asked to move to another app, and which.
 */
public class ForcedAppMigrationConfig {
    private final boolean enabled;
    private final String targetPackage;

    public ForcedAppMigrationConfig() {
        this(null, null);
    }

    public ForcedAppMigrationConfig(@Nullable JSONObject json, @Nullable FeatureFlags featureFlags) {
        enabled = json != null ? json.optBoolean("forced_app_migration", false) : false;
        // isNull is true for both a missing key and an explicit JSON null; without this check
        // optString would turn a JSON null into the text "null" instead of an empty name.
        targetPackage = json != null && !json.isNull("forced_app_migration_package") ? json.optString("forced_app_migration_package", "") : "";
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getTargetPackage() {
        return targetPackage;
    }

}
