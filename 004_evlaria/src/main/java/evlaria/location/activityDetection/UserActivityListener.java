/*
 * Splits activity-change handling into the three steps that ActivityRecognitionIntentService uses.
 * isActivityChanged decides from the current and last type, the confidence and the config. Then
 * either handleActivityChange saves and reports the change, or handleSameActivity reports that
 * nothing changed.
 */
package evlaria.location.activityDetection;

import androidx.annotation.NonNull;

import evlaria.models.configuration.ActivityDetectionConfig;
import evlaria.storage.kvs.KeyValueStorage;

public interface UserActivityListener {
    boolean isActivityChanged(int currentActivity, int confidenceLevel, int lastActivity, @NonNull ActivityDetectionConfig activityDetectionConfig, @NonNull ActivityDetectionUtils activityDetectionUtils);

    void handleSameActivity(int currentActivity, int currentConfidenceLevel, @NonNull ActivityChangedListener activityChangedListener);

    void handleActivityChange(int currentActivity, int currentConfidenceLevel, @NonNull KeyValueStorage keyValueStorage, @NonNull ActivityChangedListener activityChangedListener);
}
