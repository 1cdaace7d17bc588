/*
 * Callback that receives an activity type and its confidence level when the moving activity
 * changes.
 */
package evlaria.location.activityDetection;

public interface MovingActivityChangeCallback {
    void onMovingActivityChanged(int currentActivity, int currentConfidenceLevel);
}
