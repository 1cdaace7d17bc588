/*
 * Bundles a detected user activity, its confidence and the time it last changed into public
 * mutable fields with matching getters. toString prints all three values for logging.
 */
package evlaria.location.regiondetection;

public class SmartAlertActivityData {

    public int currentActivity;
    public int confidence;
    /**
     * Stored exactly as passed to the constructor; nothing here interprets it.
     */
    public long timeOfLastActivityChanged;

    public SmartAlertActivityData(int currentActivity, int confidence, long timeOfLastActivityChanged) {
        this.currentActivity = currentActivity;
        this.confidence = confidence;
        this.timeOfLastActivityChanged = timeOfLastActivityChanged;
    }

    public int getCurrentActivity() {
        return currentActivity;
    }

    public int getConfidence() {
        return confidence;
    }

    public long getTimeOfLastActivityChanged() {
        return timeOfLastActivityChanged;
    }

    @Override
    public String toString() {
        return "SmartAlertActivityData{" +
                "currentActivity=" + currentActivity +
                ", confidence=" + confidence +
                ", timeOfLastActivityChanged=" + timeOfLastActivityChanged +
                '}';
    }
}
