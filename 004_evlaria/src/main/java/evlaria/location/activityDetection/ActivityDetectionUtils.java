/*
 * Classifies DetectedActivity codes for the handler (moving, driving, on foot, relevant) and maps
 * them to server codes and log names. Instance methods read three stored types from key-value
 * storage: the last activity, the last moving activity and the last reported activity.
 * ActivityChangedEventHandler loads these when it is constructed, along with a stored flag saying
 * whether driving is the default activity. The static store methods write those keys and
 * resetCachedActivities removes them, so readers then fall back to their default value.
 */
package evlaria.location.activityDetection;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.gms.location.DetectedActivity;

import evlaria.storage.kvs.KeyValueStorage;

public class ActivityDetectionUtils {

    public static final short SERVER_ACTIVITY_UNKNOWN = 0;
    public static final short SERVER_ACTIVITY_STATIONARY = 1;
    public static final short SERVER_ACTIVITY_WALKING = 2;
    public static final short SERVER_ACTIVITY_RUNNING = 3;
    public static final short SERVER_ACTIVITY_BICYCLE = 4;
    public static final short SERVER_ACTIVITY_DRIVING = 5;
    public static final short SERVER_ACTIVITY_PUBLIC_TRANSPORT = 6;

    public static final String PREF_KEY_DEFAULT_ACTIVITY = "pref_key_default_activity";
    /**
     * Has the same value as SERVER_ACTIVITY_DRIVING, and every unlisted detection type maps to it.
     */
    public static final short SERVER_ACTIVITY_DEFAULT = 5;
    public static final boolean DEFAULT_ACTIVITY_IS_DRIVING = true;

    /**
     * Integer.MIN_VALUE lies outside the non-negative DetectedActivity codes; getNameFromType
     * names it "not_set".
     */
    public static final int ACTIVITY_NOT_SET = Integer.MIN_VALUE;
    public static final String KEY_PREVIOUS_ACTIVITY_TYPE = "previous_activity_type";
    public static final String KEY_PREVIOUS_MOVING_TYPE = "previous_moving_type";
    public static final String KEY_PREVIOUS_REPORTED_TYPE = "previous_reported_type";

    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    public static int getServerMappedActivityType(int detectionActivityType) {
        switch (detectionActivityType) {
            case DetectedActivity.WALKING:
            case DetectedActivity.ON_FOOT:
                return SERVER_ACTIVITY_WALKING;
            case DetectedActivity.RUNNING:
                return SERVER_ACTIVITY_RUNNING;
            case DetectedActivity.ON_BICYCLE:
                return SERVER_ACTIVITY_BICYCLE;
        }
        return SERVER_ACTIVITY_DEFAULT;
    }

    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    public static boolean isMoving(int activityType) {
        switch (activityType) {
            case DetectedActivity.STILL:
            case DetectedActivity.TILTING:
            case DetectedActivity.UNKNOWN:
                return false;
        }
        return true;
    }

    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    public static boolean isDriving(int activityType) {
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
            case DetectedActivity.ON_BICYCLE:
                return true;
        }
        return false;
    }

    public static boolean isByFoot(int activityType) {
        // RUNNING counts as by foot but not as walking.
        return isWalking(activityType) || activityType == DetectedActivity.RUNNING;
    }

    public static boolean isWalking(int activityType) {
        return activityType == DetectedActivity.WALKING
                || activityType == DetectedActivity.ON_FOOT;
    }

    public static boolean isRelevant(int detectedActivityType) {
        // Lists the types the handler processes. For TILTING or any other unlisted code,
        // onActivityChanged and onSameActivity return false, while UNKNOWN passes.
        switch (detectedActivityType) {
            case DetectedActivity.IN_VEHICLE:
            case DetectedActivity.ON_FOOT:
            case DetectedActivity.STILL:
            case DetectedActivity.RUNNING:
            case DetectedActivity.ON_BICYCLE:
            case DetectedActivity.WALKING:
            case DetectedActivity.UNKNOWN:
                return true;
        }
        return false;
    }

    @NonNull
    public static String getNameFromType(int detectedActivityType) {
        switch (detectedActivityType) {
            case DetectedActivity.IN_VEHICLE:
                return "in_vehicle";
            case DetectedActivity.ON_FOOT:
                return "on_foot";
            case DetectedActivity.WALKING:
                return "walking";
            case DetectedActivity.ON_BICYCLE:
                return "on_bicycle";
            case DetectedActivity.RUNNING:
                return "running";
            case DetectedActivity.TILTING:
                return "tilting";
            case DetectedActivity.STILL:
                return "still";
            case ACTIVITY_NOT_SET:
                return "not_set";
            default:
                return "unknown";
        }
    }

    public static String format(int activityType, int confidence) {
        // For example, format(DetectedActivity.WALKING, 80) gives "walking[80]".
        return getNameFromType(activityType) + "[" + confidence + "]";
    }

    //region storing activity updates
    public ActivityDetectionUtils(KeyValueStorage storage) {
        keyValueStorage = storage;
    }

    public int getLastUserActivity(int defaultValue) {
        // Returns defaultValue when the key was never stored or was removed by
        // resetCachedActivities.
        return keyValueStorage.getInt(KEY_PREVIOUS_ACTIVITY_TYPE, defaultValue);
    }

    public boolean isFirstDetectedActivity() {
        // True until storeLastActivity writes the key, and true again after resetCachedActivities.
        return !keyValueStorage.contains(KEY_PREVIOUS_ACTIVITY_TYPE);
    }

    public int getLastMovingActivity(int defaultValue) {
        return keyValueStorage.getInt(KEY_PREVIOUS_MOVING_TYPE, defaultValue);
    }

    public int getLastReportedActivity(int defaultValue) {
        return keyValueStorage.getInt(KEY_PREVIOUS_REPORTED_TYPE, defaultValue);
    }

    public static void storeLastActivity(SharedPreferences.Editor editor, int activityType) {
        // Writes through a SharedPreferences editor rather than KeyValueStorage, under the key
        // that getLastUserActivity reads; apply() queues the disk write without waiting for it.
        editor.putInt(KEY_PREVIOUS_ACTIVITY_TYPE, activityType).apply();
    }

    public static void storeLastMovingActivity(@NonNull KeyValueStorage storage, int activityType) {
        storage.save(KEY_PREVIOUS_MOVING_TYPE, activityType);
    }

    public static void storeLastReportedActivity(@NonNull KeyValueStorage storage, int activityType) {
        storage.save(KEY_PREVIOUS_REPORTED_TYPE, activityType);
    }

    public static void resetCachedActivities(@NonNull KeyValueStorage storage) {
        // PREF_KEY_DEFAULT_ACTIVITY is left in place, so the default-driving flag survives a
        // reset.
        storage.remove(KEY_PREVIOUS_ACTIVITY_TYPE);
        storage.remove(KEY_PREVIOUS_MOVING_TYPE);
        storage.remove(KEY_PREVIOUS_REPORTED_TYPE);
    }
    //endregion

    public KeyValueStorage keyValueStorage;

    public boolean isDefaultActivityDriving() {
        // Returns DEFAULT_ACTIVITY_IS_DRIVING, which is true, when the flag was never stored.
        return keyValueStorage.getBoolean(PREF_KEY_DEFAULT_ACTIVITY, DEFAULT_ACTIVITY_IS_DRIVING);
    }

    public boolean isUnlikely(int activityType) {
        // RUNNING is always unlikely, and ON_BICYCLE only when the default activity is driving:
        // with the flag unset, isUnlikely(ON_BICYCLE) is true.
        return activityType == DetectedActivity.RUNNING ||
                (activityType == DetectedActivity.ON_BICYCLE && isDefaultActivityDriving());
    }
}
