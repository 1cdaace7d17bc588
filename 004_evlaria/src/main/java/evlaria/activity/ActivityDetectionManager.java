/*
 * Wires Play services activity recognition into the SDK. A controller starts and stops the
 * updates, and a result processor turns each recognition result into state callbacks. An anonymous
 * state provider logs those callbacks, persists changes and forwards them to the event handler,
 * which decides what to report. The handler is seeded from storage with the last, last moving and
 * last reported activities, so it does not start from unknown. Results reach the handler only when
 * they are fed in through onActivityDetected; requestActivityUpdates only asks the controller to
 * start.
 */
package evlaria.activity;

import android.content.Context;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import evlaria.GoogleServicesErrorCallback;
import evlaria.models.configuration.ActivityDetectionConfig;

public class ActivityDetectionManager {
    /**
     * Minimum confidence, on the 0 to 100 scale Play services uses, for an unknown result to be
     * treated as the current activity continuing; below it the state changes to the default
     * activity.
     */
    public static final int UNKNOWN_CONFIDENCE_THRESHOLD = 30;
    private ActivityUpdatesController updatesController;
    private ActivityEventListener eventListener;
    private ActivityResultProcessor resultProcessor;

    public ActivityDetectionManager(Context context, final ActivityStorage storage, final ActivityDetectionConfig config, ActivityChangedCallback activityChangedCallback, final ActivityLogger logger, GoogleServicesErrorCallback googleServicesErrorCallback) {
        this.updatesController = new ActivityUpdatesController(context, storage, googleServicesErrorCallback);
        // The provider is built before eventListener is assigned, but its callbacks read that
        // field only when they run, so they must not fire until the constructor finishes.
        ActivityStateProvider activityStateProvider = createStateProvider(storage, config, logger);
        this.eventListener = new ActivityChangedEventHandler(activityChangedCallback, config,
                activityStateProvider.isDefaultActivityInVehicle(), storage.getLastActivity(ActivityChangedEventHandler.DEFAULT_ACTIVITY),
                storage.getLastMovingActivity(ActivityChangedEventHandler.DEFAULT_ACTIVITY), storage.getLastReportedActivity(ActivityChangedEventHandler.DEFAULT_ACTIVITY));
        this.resultProcessor = new ActivityResultProcessor(activityStateProvider);
    }

    private ActivityStateProvider createStateProvider(final ActivityStorage storage,
                                                      final ActivityDetectionConfig config,
                                                      final ActivityLogger logger) {
        return new ActivityStateProvider() {
            @Override
            public boolean isLastActivityMissing() {
                // -1 marks a missing stored activity
                return storage.getLastActivity(-1) == -1;
            }

            @Override
            public boolean isDefaultActivityInVehicle() {
                return storage.getDefaultActivity() == DetectedActivity.IN_VEHICLE;
            }

            @Override
            public boolean isTransportOrRunning(int activity) {
                // Running always counts; biking counts only when the stored default activity is in
                // a vehicle.
                return activity == DetectedActivity.RUNNING || (activity == DetectedActivity.ON_BICYCLE && isDefaultActivityInVehicle());
            }

            @Override
            public int getLastStoredActivity() {
                return storage.getLastActivity(ActivityChangedEventHandler.DEFAULT_ACTIVITY);
            }

            @Override
            public ActivityDetectionConfig getConfig() {
                return config;
            }

            @Override
            public void onStateChanged(int currentActivity, int currentActivityConfidence) {
                logger.onActivityChanged(currentActivity, currentActivityConfidence);
                // Only changed states are persisted; the unchanged path skips storage.
                storage.storeLastActivity(currentActivity);
                eventListener.onActivityChanged(currentActivity, currentActivityConfidence);
            }

            @Override
            public void onStateUnchanged(int currentActivity,
                                         int currentActivityConfidence) {
                logger.onSameActivity(currentActivity, currentActivityConfidence);
                eventListener.onSameActivity(currentActivity, currentActivityConfidence);
            }

            @Override
            public void onUnknownState(int previousConfidence, int currentActivity, int currentActivityConfidence) {
                logger.onUnknownActivity(previousConfidence, currentActivity, currentActivityConfidence);
                // Example: with previous confidence 60, a call at confidence 45 (45 >= 30) is
                // handled as unchanged with currentActivity at 45, while at 20 the state changes
                // to DEFAULT_ACTIVITY carrying the previous confidence 60.
                if (currentActivityConfidence >= UNKNOWN_CONFIDENCE_THRESHOLD) {
                    onStateUnchanged(currentActivity, currentActivityConfidence);
                } else {
                    onStateChanged(ActivityChangedEventHandler.DEFAULT_ACTIVITY, previousConfidence);
                }
            }
        };
    }

    public void requestActivityUpdates() {
        this.updatesController.start();
    }

    public void stopActivityUpdates() {
        this.updatesController.stop();
    }

    /**
     * Every recognition result must pass through here; the processor then drives the provider
     * callbacks defined above.
     */
    public void onActivityDetected(ActivityRecognitionResult result) {
        this.resultProcessor.processResult(result);
    }
}
