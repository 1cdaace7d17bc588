/*
 * Extends the moving-activity callback with confidence, movement-trend, instability and stationary
 * notifications.
 */
package evlaria.location.activityDetection;

public interface ActivityChangedCallback extends MovingActivityChangeCallback {

    void onConfidentActivityChange(int activityType, int confidence);

    void onMovementIncreased();

    void onMovementDecreased();

    void onNotStable(int type);

    void onStationary();

}
