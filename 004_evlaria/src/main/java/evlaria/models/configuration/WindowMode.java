/*
 * Parses a window mode from JSON into an enabled flag and a map from window id to window text; the
 * no-argument constructor gives a disabled mode with an empty map.
 */
package evlaria.models.configuration;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WindowMode {
    private static final boolean DEFAULT_WINDOW_MODE_ENABLED = false;

    public boolean enabled;
    public HashMap<Integer, String> windows;

    public WindowMode(final JSONObject responseJson) {
        // responseJson must be non-null; a missing enabled key gives false, matching
        // DEFAULT_WINDOW_MODE_ENABLED.
        enabled = responseJson.optBoolean("enabled");
        windows = new HashMap<>();

        final JSONArray windowsList = responseJson.optJSONArray("window_list");
        if (windowsList != null) {
            for (int i = 0; i < windowsList.length(); i++) {
                final JSONObject jsonWindow = windowsList.optJSONObject(i);
                // A missing id maps to 0, and a later entry with the same id replaces an earlier
                // one.
                windows.put(jsonWindow.optInt("id"),
                        jsonWindow.optString("window"));
            }
        }
    }

    public WindowMode() {
        enabled = DEFAULT_WINDOW_MODE_ENABLED;
        windows = new HashMap<>();
    }
}
