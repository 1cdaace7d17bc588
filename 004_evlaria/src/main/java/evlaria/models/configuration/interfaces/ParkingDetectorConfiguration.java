/*
 * Declares the parking detector settings, which are read from configuration keys or fall back to
 * the defaults here. All durations are in milliseconds. Implementations can switch the activity
 * detection interval to its minimum and back to its initial value, and can export the current
 * settings as a Gson JsonObject.
 */
package evlaria.models.configuration.interfaces;

import com.google.gson.JsonObject;

public interface ParkingDetectorConfiguration {
    /**
     * 5 * 60 * 1000 evaluates to 300000 ms, well within int range.
     */
    int DEFAULT_TIME_BETWEEN_ACTIVITY_PARKING_AND_BLUETOOTH = 5 * 60 * 1000; //5 minutes;
    int DEFAULT_TIME_BETWEEN_ACTIVITY_PARKING_AND_CHARGER = 5 * 60 * 1000; //5 minutes;
    int DEFAULT_MIN_TIME_FOR_FILTER_ACTIVITY = 60 * 1000; //1 minute;
    int DEFAULT_DETECTION_INTERVAL_MILLIS = 1000 * 10; //10 seconds
    int MIN_DETECTION_INTERVAL_MILLIS = 1000; //1 second

    String PARAM_NAME_TIME_BETWEEN_ACTIVITY_PARKING_AND_BLUETOOTH = "time_between_activity_parking_and_bluetooth";
    String PARAM_NAME_TIME_BETWEEN_ACTIVITY_PARKING_AND_CHARGER = "time_between_activity_parking_and_charger";
    String PARAM_NAME_MIN_TIME_FOR_FILTER_ACTIVITY = "name_min_time_for_filter_activity";
    String PARAM_NAME_PARKING_DETECTOR = "parking_detector";
    String PARAM_NAME_DETECTION_INTERVAL_MILLIS = "detection_interval_millis";

    int getTimeBetweenActivityParkingAndBluetooth();

    int getTimeBetweenActivityParkingAndCharger();

    int getMinTimeForFilterActivity();

    /**
     * This returns a long, unlike the other timing getters, which return int.
     */
    long getDetectionIntervalMillis();

    void updateActivityDetectionIntervalToMin();

    void updateActivityDetectionIntervalToInitialValue();

    JsonObject getParkingDetectorConfigurationAsJson();
}
