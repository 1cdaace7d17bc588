/*
 * Holds parking detector timings read from a sub-object of the root JSON, plus one mutable
 * detection interval that can be switched between a minimum and the value read at start. The
 * interval field starts at 0, which the getter treats as not yet switched, returning the read
 * value. getParkingDetectorConfigurationAsJson writes the four current values into a Gson object,
 * so it reflects the last switch made.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parking detection timings, from "parking_detector".
 */
public class ParkingDetectorConfigurationImpl implements evlaria.models.configuration.interfaces.ParkingDetectorConfiguration {
    private final int timeBetweenActivityParkingAndBluetooth;
    private final int timeBetweenActivityParkingAndCharger;
    private final int minTimeForFilterActivity;
    private final long initialDetectionIntervalMillis;

    public ParkingDetectorConfigurationImpl() {
        this(null);
    }

    public ParkingDetectorConfigurationImpl(@Nullable JSONObject root) {
        // Only the sub-object under PARAM_NAME_PARKING_DETECTOR is read; if the root or that key
        // is missing, each timing takes its DEFAULT_ constant.
        JSONObject json = root == null ? null : root.optJSONObject(PARAM_NAME_PARKING_DETECTOR);
        timeBetweenActivityParkingAndBluetooth = json != null ? json.optInt("time_between_activity_parking_and_bluetooth", DEFAULT_TIME_BETWEEN_ACTIVITY_PARKING_AND_BLUETOOTH) : DEFAULT_TIME_BETWEEN_ACTIVITY_PARKING_AND_BLUETOOTH;
        timeBetweenActivityParkingAndCharger = json != null ? json.optInt("time_between_activity_parking_and_charger", DEFAULT_TIME_BETWEEN_ACTIVITY_PARKING_AND_CHARGER) : DEFAULT_TIME_BETWEEN_ACTIVITY_PARKING_AND_CHARGER;
        minTimeForFilterActivity = json != null ? json.optInt(PARAM_NAME_MIN_TIME_FOR_FILTER_ACTIVITY, DEFAULT_MIN_TIME_FOR_FILTER_ACTIVITY) : DEFAULT_MIN_TIME_FOR_FILTER_ACTIVITY;
        initialDetectionIntervalMillis = json != null ? json.optLong("detection_interval_millis", DEFAULT_DETECTION_INTERVAL_MILLIS) : DEFAULT_DETECTION_INTERVAL_MILLIS;
    }

    public int getTimeBetweenActivityParkingAndBluetooth() {
        return timeBetweenActivityParkingAndBluetooth;
    }

    public int getTimeBetweenActivityParkingAndCharger() {
        return timeBetweenActivityParkingAndCharger;
    }

    public int getMinTimeForFilterActivity() {
        return minTimeForFilterActivity;
    }

    /**
     * The only non-final field and the only state that changes after construction; 0 means no
     * switch has happened yet.
     */
    private long detectionIntervalMillis;

    public long getDetectionIntervalMillis() {
        // Example: read interval 10000 and no switch gives 10000; after the min update it gives
        // MIN_DETECTION_INTERVAL_MILLIS until the initial value is set back. If the read interval
        // is 0, a reset stores 0 and the getter still returns 0.
        return detectionIntervalMillis == 0 ? initialDetectionIntervalMillis : detectionIntervalMillis;
    }

    public void updateActivityDetectionIntervalToMin() {
        detectionIntervalMillis = MIN_DETECTION_INTERVAL_MILLIS;
    }

    public void updateActivityDetectionIntervalToInitialValue() {
        detectionIntervalMillis = initialDetectionIntervalMillis;
    }

    @NonNull
    public com.google.gson.JsonObject getParkingDetectorConfigurationAsJson() {
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty(PARAM_NAME_TIME_BETWEEN_ACTIVITY_PARKING_AND_BLUETOOTH, timeBetweenActivityParkingAndBluetooth);
        json.addProperty(PARAM_NAME_TIME_BETWEEN_ACTIVITY_PARKING_AND_CHARGER, timeBetweenActivityParkingAndCharger);
        json.addProperty(PARAM_NAME_MIN_TIME_FOR_FILTER_ACTIVITY, minTimeForFilterActivity);
        // Uses the getter rather than the field, so an unswitched zero field is written as the
        // read interval.
        json.addProperty(PARAM_NAME_DETECTION_INTERVAL_MILLIS, getDetectionIntervalMillis());
        return json;
    }

}
