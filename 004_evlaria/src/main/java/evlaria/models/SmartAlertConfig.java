package evlaria.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Location accuracy limits of the smart alerts, in meters.
 */
public class SmartAlertConfig {
    private final int highAccuracy;
    private final int badAccuracy;

    public SmartAlertConfig(@Nullable JSONObject json) {
        highAccuracy = json != null ? json.optInt("high_accuracy", 30) : 30;
        badAccuracy = json != null ? json.optInt("bad_accuracy", 100) : 100;
    }

    public int getHighAccuracy() {
        return highAccuracy;
    }

    public int getBadAccuracy() {
        return badAccuracy;
    }

}
