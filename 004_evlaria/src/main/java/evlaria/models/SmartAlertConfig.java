/*
 * Supplies accuracy limits, step counts and intervals for the smart-alert logic from an optional
 * JSON object. The high and bad accuracy limits are read once in the constructor. Every other
 * getter reads the stored object on each call, through optInt or an inline null check, and falls
 * back to a default when the object is null or the key is missing. The default accuracy limits are
 * 30, 60 and 100.
 */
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
    @Nullable
    private final JSONObject json;

    public SmartAlertConfig(@Nullable JSONObject json) {
        highAccuracy = json != null ? json.optInt("high_accuracy", 30) : 30;
        badAccuracy = json != null ? json.optInt("bad_accuracy", 100) : 100;
        this.json = json;
    }

    private int optInt(String name, int defaultValue) {
        return json != null ? json.optInt(name, defaultValue) : defaultValue;
    }

    public int getMediumAccuracy() {
        return optInt("medium_accuracy", 60);
    }

    public long getMinIntervalForAlgorithmRun() {
        return json != null ? json.optLong("min_interval_for_algorithm_run_ms", 10_000L) : 10_000L;
    }

    public int getMaxStepRequiredToPostponeByAccuracy() {
        return optInt("max_steps_to_postpone_by_accuracy", 3);
    }

    public int getMinRequiredStepsToMakeADecision() {
        return optInt("min_steps_to_decide", 3);
    }

    public int getMinRequiredStepsToMakeADecisionWhenBeaconEnabled() {
        return optInt("min_steps_to_decide_with_beacon", 3);
    }

    public int getEnoughStepsForSuspicionToHandle() {
        return optInt("enough_steps_for_suspicion", 5);
    }

    public float getMinDistanceToDecideCheckout() {
        // Read as an int and widened to float, so 100.5 in the JSON comes back as 100.
        return optInt("min_distance_to_decide_checkout", 100);
    }

    public float getAccuracyDividerOnCheckIn() {
        // Read as a double and narrowed to float; the default is 2.
        return json != null ? (float) json.optDouble("accuracy_divider_on_check_in", 2.0) : 2f;
    }

    public int getDecisionDrivingHighConfidence() {
        return optInt("driving_high_confidence", 75);
    }

    public long getIntervalValidChargerState() {
        // The default is 300,000 ms, which is 5 minutes.
        return json != null ? json.optLong("interval_valid_charger_state_ms", 300_000L) : 300_000L;
    }

    public int getHighAccuracy() {
        return highAccuracy;
    }

    public int getBadAccuracy() {
        return badAccuracy;
    }

}
