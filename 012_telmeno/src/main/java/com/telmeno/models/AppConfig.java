/*
 * Holds string settings in a public map that the constructor seeds with defaults, reachable
 * through one shared static instance. putValue replaces entries and getInt reads them back as
 * integers.
 */
package com.telmeno.models;

import java.util.HashMap;
import java.util.Map;

public class AppConfig {

    private static AppConfig instance = new AppConfig();

    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * Public, so callers can read or change entries directly without going through putValue.
     */
    public Map<String, String> values;

    /**
     * The constructor is public, so each new AppConfig gets its own default map, separate from the
     * shared instance.
     */
    public AppConfig() {
        values = new HashMap<String, String>();

        // defaults
        values.put("NAO_RANGING_FAR_THRES", "-70");
        values.put("NAO_RANGING_NEAR_THRES", "-40");
        values.put("NAO_RANGING_STEADY_THRES", "4");

        values.put("RSSI_BORDER_MAGIN", "5");

        // if a beacon hasn't been seen in this amount of time in seconds, assume it has left
        values.put("MAX_TIME_NOT_SEEN_BEACON_BEFORE_EXIT_IN_S","20");

        // 6*60*60 = 21600.
        values.put("NAO_ALERT_COUNTER_MAX_BEFORE_UPLOAD_SEC", Integer.toString(6*60*60)); // 6 hours

        values.put("BG_SILENCE_TIME", "30");
        values.put("BG_EMPTY_SCAN_TIME", "30");
        values.put("BG_STOP_TIME", "60");
        values.put("FULL_SCAN_TO_ECO_GUARD", "5");
        values.put("USERID_PERIOD", "24");
        values.put("ANALYTICS_UPLOAD_PERIOD", "150");
        values.put("REPORTING_UPLOAD_PERIOD", "150");

        values.put("CORE_BLUETOOTH", "false");

        values.put("BLE_UUID_LIST", "504F4C45535441520000000000000000,504F4C45535441520000000000000001,504F4C45535441520000000000000002,504F4C45535441520000000000000003,504F4C45535441520000000000000004,504F4C45535441520000000000000005,504F4C45535441520000000000000006,504F4C45535441520000000000000007,504F4C45535441520000000000000008,504F4C45535441520000000000000009,504F4C4553544152000000000000000A,504F4C4553544152000000000000000B,504F4C4553544152000000000000000C,504F4C4553544152000000000000000D,504F4C4553544152000000000000000F");
    }


    /**
     * A missing key gives -999. Text that is not an integer, such as the "false" under
     * CORE_BLUETOOTH, makes parseInt throw NumberFormatException, so such entries must be read
     * from values directly.
     */
    public int getInt(String key) {
        int result = -999;
        String valString = values.get(key);
        if (valString != null) {
            result = Integer.parseInt(valString);
        }
        return result;
    }

    /**
     * Stores the text unchecked, so a value that is not a number only fails later, in getInt.
     */
    public void putValue(String key, String value){
        values.put(key, value);
    }

}
