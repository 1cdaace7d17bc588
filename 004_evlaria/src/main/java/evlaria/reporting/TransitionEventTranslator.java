/*
 * Static helpers that turn transition data, trigger codes, Wi-Fi detection, activity types and
 * success flags into the fixed English labels analytics events carry. Where no case matches, the
 * methods fall back to "Unknown".
 */
package evlaria.reporting;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.location.DetectedActivity;

import evlaria.location.activityDetection.CarHandsFreeConnectionDataProvider;
import evlaria.location.geofence.TransitionData;
import evlaria.location.wifi.WifiDetection;

/**
 * The names analytics events give to transitions, triggers, activities and results.
 */
public final class TransitionEventTranslator {
    /**
     * Private constructor, since the class holds only static methods.
     */
    private TransitionEventTranslator() {
    }

    @NonNull
    public static String getTransitionEventName(@NonNull TransitionData transitionData) {
        // Enter is checked first, so data that reports both enter and exit is named "Arrival".
        if (transitionData.isEnterTransition()) return "Arrival";
        if (transitionData.isExitTransition()) return "Departure";
        return "Unknown";
    }

    /** The name of a trigger action type (see TransitionData.toTriggerActionType). */
    @NonNull
    public static String getTriggerName(int triggerActionType) {
        // Codes not listed here, e.g. 2 or 5, give "Unknown".
        switch (triggerActionType) {
            case 1:
                return "Geofence";
            case 4:
                return "Verification";
            case 6:
                return "Activity";
            case 8:
                return "Car Bluetooth";
            case 9:
                return "Charger";
            case 10:
                return "Location";
            default:
                return "Unknown";
        }
    }

    @NonNull
    public static String getInWifiRangeName(@Nullable WifiDetection detection) {
        // A missing detection is "Unknown", not "Out Of Range".
        if (detection == null) return "Unknown";
        return detection.isWithinWifiRange() ? "In Range" : "Out Of Range";
    }

    /** A connected car Bluetooth device means driving, whatever the activity recognition says. */
    @NonNull
    public static String getActivityName(int activityType, int carBTConnectionState) {
        // Example: activityType STILL with the car Bluetooth state connected gives "In Car
        // (Bluetooth)".
        if (carBTConnectionState == CarHandsFreeConnectionDataProvider.CAR_BT_CONNECTION_STATE_CONNECTED) {
            return "In Car (Bluetooth)";
        }
        // Other Play services activity types, such as UNKNOWN, fall to the default.
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                return "In Vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "On Bicycle";
            case DetectedActivity.ON_FOOT:
                return "On Foot";
            case DetectedActivity.WALKING:
                return "Walking";
            case DetectedActivity.RUNNING:
                return "Running";
            case DetectedActivity.STILL:
                return "Still";
            case DetectedActivity.TILTING:
                return "Tilting";
            default:
                return "Unknown";
        }
    }

    @NonNull
    public static String getEventResultName(boolean success, int reason) {
        // The reason appears only on failure, e.g. (false, 3) gives "Failed (3)" and (true, 3)
        // gives "Success".
        return success ? "Success" : "Failed (" + reason + ")";
    }
}
