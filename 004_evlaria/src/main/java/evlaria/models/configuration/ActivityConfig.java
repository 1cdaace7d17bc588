/*
 * Reads two settings once at construction: whether the driver may choose the activity type of the
 * next waypoint, and which activity type codes are offered. The no-argument constructor passes
 * null, which gives false and no list.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Which activity types the driver may choose, from the root configuration.
 */
public class ActivityConfig {
    private final boolean allowChooseActivityTypeForNextWaypoint;
    private final int[] userActivityTypes;

    public ActivityConfig() {
        this(null);
    }

    public ActivityConfig(@Nullable JSONObject json) {
        allowChooseActivityTypeForNextWaypoint = json != null ? json.optBoolean("allow_choose_activity_type_for_next_waypoint", false) : false;
        userActivityTypes = readInts(json, "user_activity_types");
    }

    public boolean getAllowChooseActivityTypeForNextWaypoint() {
        return allowChooseActivityTypeForNextWaypoint;
    }

    /**
     * Returns the array itself, so a caller's writes show up in this config.
     */
    public int[] getUserActivityTypes() {
        return userActivityTypes;
    }

    @Nullable
    private static int[] readInts(@Nullable JSONObject json, @NonNull String key) {
        JSONArray array = json == null ? null : json.optJSONArray(key);
        // With no object or no array under the key, this returns null rather than an empty array,
        // so callers must handle null.
        if (array == null) return null;
        int[] values = new int[array.length()];
        // optInt gives 0 for an element that is not a number, so [1, "x"] becomes {1, 0}.
        for (int i = 0; i < values.length; i++) values[i] = array.optInt(i);
        return values;
    }

}
