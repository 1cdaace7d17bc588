/*
 * Receives activity-recognition results from Google Play services in a background intent service
 * and decides whether the user's most probable activity is a change from the last one stored.
 * onHandleIntent gets its collaborators (detection utils, key-value storage, change listener and
 * config provider) from the static ActivityRecognitionListener, which must be set through
 * setActivityRecognitionListener before results arrive; without it each result is logged and
 * dropped. isActivityChanged makes the decision by comparing the confidence against thresholds
 * from ActivityDetectionConfig, and it uses stricter rules when both activities are moving ones. A
 * change is saved under "previous_activity_type" and reported through onActivityChanged; anything
 * else is reported through onSameActivity.
 */
package evlaria.location.activityDetection;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import evlaria.logging.BringgLog;
import evlaria.models.configuration.ActivityDetectionConfig;
import evlaria.providers.ConfigProvider;
import evlaria.storage.kvs.KeyValueStorage;

public class ActivityRecognitionIntentService extends IntentService implements UserActivityListener {
    /**
     * Minimum confidence the last activity must still have inside an UNKNOWN result for it to be
     * kept. Example: with the last activity walking, a result of unknown 60 and walking 35 keeps
     * walking; walking at 20 switches to unknown.
     */
    public static final int UNKNOWN_CONFIDENCE_THRESHOLD = 30;

    /**
     * Shared by every instance of the service; while it is null each relevant result is logged as
     * an error and ignored.
     */
    public static ActivityRecognitionListener activityRecognitionListener;

    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionIntentService");
    }

    /**
     * Replaces the listener for all instances, so it has to be set before results are delivered.
     */
    public static void setActivityRecognitionListener(@NonNull ActivityRecognitionListener listener) {
        activityRecognitionListener = listener;
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();

            int currentConfidenceLevel = mostProbableActivity.getConfidence();
            int currentActivity = mostProbableActivity.getType();

            // Activity types that are not relevant are dropped before anything else, so they never
            // update storage or notify the listener.
            if (!ActivityDetectionUtils.isRelevant(currentActivity)) {
                return;
            }

            if (activityRecognitionListener == null) {
                BringgLog.error("ActivityRecognition", "no activityRecognitionListenerWeakReference");
                return;
            }

            ActivityDetectionUtils activityDetectionUtils = activityRecognitionListener.getActivityDetectionUtils();
            KeyValueStorage keyValueStorage = activityRecognitionListener.getKeyValueStorage();
            ActivityChangedListener activityChangedListener = activityRecognitionListener.getActivityChangedListener();

            // A first detection has nothing to compare against, so it is accepted as a change
            // without any confidence threshold.
            if (activityDetectionUtils.isFirstDetectedActivity()) {
                handleActivityChange(currentActivity, currentConfidenceLevel, keyValueStorage, activityChangedListener);
                return;
            }

            // DetectedActivity.UNKNOWN is passed as the fallback value for the last activity.
            int lastActivity = activityDetectionUtils.getLastUserActivity(DetectedActivity.UNKNOWN);

            ConfigProvider configurationProvider = activityRecognitionListener.getConfigurationProvider();
            ActivityDetectionConfig activityDetectionConfig = configurationProvider.getConfiguration().getActivityDetectionConfig();

            if (isActivityChanged(currentActivity, currentConfidenceLevel, lastActivity, activityDetectionConfig, activityDetectionUtils)) {

                // if the current activity is "unknown", verify whether the last activity is still likely
                if (DetectedActivity.UNKNOWN == currentActivity) {

                    // the confidence of the last activity in this result decides whether it is kept
                    int lastActivityConfidence = result.getActivityConfidence(lastActivity);
                    if (lastActivityConfidence >= UNKNOWN_CONFIDENCE_THRESHOLD) {
                        BringgLog.info("ActivityRecognition", ActivityDetectionUtils.format(currentActivity, currentConfidenceLevel) + "; " + ActivityDetectionUtils.format(lastActivity, lastActivityConfidence));
                        handleSameActivity(lastActivity, lastActivityConfidence, activityChangedListener);
                    } else {
                        ActivityDetectionUtils.format(lastActivity, lastActivityConfidence);
                        BringgLog.info("ActivityRecognition", ActivityDetectionUtils.format(currentActivity, currentConfidenceLevel) + "; " + ActivityDetectionUtils.format(lastActivity, lastActivityConfidence));
                        handleActivityChange(currentActivity, currentConfidenceLevel, keyValueStorage, activityChangedListener);
                    }
                } else {
                    handleActivityChange(currentActivity, currentConfidenceLevel, keyValueStorage, activityChangedListener);
                }

            } else {
                // Reached for the same type, or for a new type whose confidence is too low;
                // storage is left untouched and the current type is reported.
                handleSameActivity(currentActivity, currentConfidenceLevel, activityChangedListener);
            }
        } else {
            BringgLog.debug("ActivityRecognition", "no data in intent");
        }
    }

    @Override
    public void handleSameActivity(int currentActivity, int currentConfidenceLevel, @NonNull ActivityChangedListener activityChangedListener) {
        activityChangedListener.onSameActivity(currentActivity, currentConfidenceLevel);
    }

    /**
     * Returns false for the same type. When both types are moving ones it applies the movement
     * rules. Otherwise it only needs sufficientConfidenceThreshold: with that set to 60, a
     * confidence of 59 returns false and 60 returns true.
     */
    @Override
    public boolean isActivityChanged(int currentActivity, int confidenceLevel, int lastActivity, @NonNull ActivityDetectionConfig activityDetectionConfig, @NonNull ActivityDetectionUtils activityDetectionUtils) {
        if (lastActivity == currentActivity) {
            return false;
        }

        if (isMoving(currentActivity) && isMoving(lastActivity)) {
            return verifyMovementTypeChanged(lastActivity, currentActivity, confidenceLevel, activityDetectionConfig, activityDetectionUtils);
        } else {
            return confidenceLevel >= activityDetectionConfig.sufficientConfidenceThreshold;
        }
    }

    /**
     * The type is saved before the listener is called, so storage already holds the new type when
     * onActivityChanged runs.
     */
    @Override
    public void handleActivityChange(int currentActivity, int currentConfidenceLevel, @NonNull KeyValueStorage keyValueStorage, @NonNull ActivityChangedListener activityChangedListener) {
        String formattedActivity = ActivityDetectionUtils.format(currentActivity, currentConfidenceLevel);
        BringgLog.info("ActivityRecognition", "activity changed to " + formattedActivity);
        keyValueStorage.save("previous_activity_type", currentActivity);
        activityChangedListener.onActivityChanged(currentActivity, currentConfidenceLevel);
    }

    public boolean isMoving(int activity) {
        return ActivityDetectionUtils.isMoving(activity);
    }

    /**
     * The checks run in order and the first that matches decides. A switch to IN_VEHICLE uses
     * drivingConfidenceThreshold. A walking target needs sufficientConfidenceThreshold if the last
     * activity is unlikely, is never a change from another walking type, and otherwise needs
     * highConfidenceThreshold. An unlikely target needs decisiveConfidenceThreshold. Anything else
     * needs highConfidenceThreshold.
     */
    public boolean verifyMovementTypeChanged(int lastMovingActivity, int newMovingActivity, int newCurrentConfidenceLevel, @NonNull ActivityDetectionConfig config, @NonNull ActivityDetectionUtils activityDetectionUtils) {
        if (newMovingActivity == DetectedActivity.IN_VEHICLE) {
            return newCurrentConfidenceLevel >= config.drivingConfidenceThreshold;
        }

        if (ActivityDetectionUtils.isWalking(newMovingActivity)) {
            if (activityDetectionUtils.isUnlikely(lastMovingActivity)) {
                return newCurrentConfidenceLevel >= config.sufficientConfidenceThreshold;
            } else if (ActivityDetectionUtils.isWalking(lastMovingActivity)) {
                // Two types that isWalking accepts are never a change, whatever the confidence.
                return false;
            }
            return newCurrentConfidenceLevel >= config.highConfidenceThreshold;
        }

        if (activityDetectionUtils.isUnlikely(newMovingActivity)) {
            return newCurrentConfidenceLevel >= config.decisiveConfidenceThreshold;
        }

        return newCurrentConfidenceLevel >= config.highConfidenceThreshold;
    }
}
