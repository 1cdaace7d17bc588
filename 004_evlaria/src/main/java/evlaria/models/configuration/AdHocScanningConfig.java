/*
 * Reads two settings once at construction: whether ad hoc scans are allowed while editing
 * inventory, and a set of regex strings for such codes. A missing object or key yields false and
 * an empty set.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scanning of codes not known in advance (ad hoc), from the root configuration.
 */
public class AdHocScanningConfig {
    public final boolean allowAdHocScanWhenEditingInventory;
    public final java.util.HashSet<String> adHocScanRegexMatchSet;

    public AdHocScanningConfig() {
        this(null);
    }

    public AdHocScanningConfig(@Nullable JSONObject json) {
        allowAdHocScanWhenEditingInventory = json != null ? json.optBoolean("allow_ad_hoc_scan_when_editing_inventory", false) : false;
        adHocScanRegexMatchSet = strings(json, "ad_hoc_scan_regex_match");
    }

    /**
     * Package-visible helper that always returns a set, never null. Duplicate strings collapse,
     * and a non-string element is added as its string form through optString.
     */
    @NonNull
    static java.util.HashSet<String> strings(@Nullable JSONObject json, @NonNull String key) {
        java.util.HashSet<String> set = new java.util.HashSet<>();
        JSONArray array = json == null ? null : json.optJSONArray(key);
        if (array != null) for (int i = 0; i < array.length(); i++) set.add(array.optString(i));
        return set;
    }

}
