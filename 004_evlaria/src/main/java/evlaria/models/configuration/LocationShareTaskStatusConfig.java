/*
 * Parses a JSON object of status keys to integer intervals into the intervals map and tracks the
 * smallest value seen as fastestInterval. Keys that Utils.getStatusByKey maps to -1 are kept out
 * of the map. The no-argument constructor fills statuses 0 to 3 with defaults instead.
 */
package evlaria.models.configuration;

import evlaria.util.Utils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationShareTaskStatusConfig {

    /**
     * Keyed by the status number returned from Utils.getStatusByKey, not by the JSON key string.
     */
    public final HashMap<Integer, Integer> intervals = new HashMap<>();

    public int fastestInterval;

    public LocationShareTaskStatusConfig(JSONObject jsonObject) {
        if (jsonObject != null) {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    // A value that is not an integer throws here and is caught below, so that key
                    // is skipped and parsing goes on with the next one.
                    int val = jsonObject.getInt(key);
                    int statusKey = Utils.getStatusByKey(key);
                    if (statusKey != -1) {
                        intervals.put(statusKey, val);
                    }
                    //keep the fastest interval
                    if (fastestInterval == 0 || val < fastestInterval) {
                        // The minimum is taken over every integer value, including keys with no
                        // status mapping. For example, values 60, 40 and 10 leave 10.
                        fastestInterval = val;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public LocationShareTaskStatusConfig() {
        //init defaults
        intervals.put(0, 60);
        intervals.put(1, 40);
        intervals.put(2, 10);
        intervals.put(3, 120);
        // This matches the smallest default above: 60, 40, 10 and 120 give 10.
        fastestInterval = 10;
    }

    public long fastestInterval() {
        return fastestInterval;
    }
}
