/*
 * Static helpers that classify Play services DetectedActivity codes: mapping them to server
 * activity codes, grouping them into moving, driving, on-foot and relevant sets, and turning codes
 * into names for logging.
 */
package evlaria.activity;

import com.google.android.gms.location.DetectedActivity;

public class ActivityDetectionUtils {

    /**
     * Walking and on foot share code 2, running maps to 3, bicycle to 4 and vehicle to 5; every
     * other type, including still and unknown, also maps to 5, the same code as vehicle.
     */
    public static int getServerMappedActivityType (int activityType) {
        switch (activityType) {
            case DetectedActivity.WALKING:
            case DetectedActivity.ON_FOOT:
                return 2;
            case DetectedActivity.RUNNING:
                return 3;
            case DetectedActivity.ON_BICYCLE:
                return 4;
            case DetectedActivity.IN_VEHICLE:
                return 5;
            default:
                return 5;
        }
    }

    public static boolean isMoving (int type) {
        // Only still, unknown and tilting count as not moving; any other code, including ones not
        // listed here, counts as moving.
        switch (type) {
            case DetectedActivity.STILL:
            case DetectedActivity.UNKNOWN:
            case DetectedActivity.TILTING:
                return false;
            default:
                return true;
        }
    }

    /**
     * @return driving OR bicycling
     */
    public static boolean isDriving(int type) {
        // Because bicycle counts here, checks such as fromWalkingToDriving in the handler also
        // match walking to biking.
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
            case DetectedActivity.ON_BICYCLE:
                return true;
            default:
                return false;
        }
    }

    public static boolean isByFoot(int type) {
        // Walking, on foot and running count, but bicycle does not.
        return isWalking(type) || type == DetectedActivity.RUNNING;
    }

    public static boolean isWalking(int type) {
        return type == DetectedActivity.WALKING || type == DetectedActivity.ON_FOOT;
    }

    /**
     * Also counts still and unknown as relevant; only tilting and unlisted types are not.
     */
    public static boolean isRelevant(int type) {
        switch (type) {
            case DetectedActivity.ON_BICYCLE:
            case DetectedActivity.ON_FOOT:
            case DetectedActivity.WALKING:
            case DetectedActivity.RUNNING:
            case DetectedActivity.IN_VEHICLE:
            case DetectedActivity.UNKNOWN:
            case DetectedActivity.STILL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Codes outside the listed cases fall through to "unknown", the same name the unknown type
     * gets.
     */
    public static String getNameFromType(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return "in_vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "on_bicycle";
            case DetectedActivity.ON_FOOT:
                return "on_foot";
            case DetectedActivity.STILL:
                return "still";
            case DetectedActivity.UNKNOWN:
                return "unknown";
            case DetectedActivity.TILTING:
                return "tilting";
            case DetectedActivity.WALKING:
                return "walking";
            case DetectedActivity.RUNNING:
                return "running";
        }
        return "unknown";
    }

    /**
     * @return The name/type mapping with the received confidence in []
     */
    public static String format(int type, int confidence) {
        // For example, walking at confidence 75 gives walking[75].
        return getNameFromType(type)+"["+confidence+"]";
    }

}
