/*
 * Connects activity recognition to the state handler. The constructor builds the storage helper,
 * the recognition component and the callback, then an ActivityChangedEventHandler that loads the
 * stored last activities and sends its reports to that callback. Incoming onActivityChanged and
 * onSameActivity calls go straight to the handler, and most getters read its state back. Start and
 * stop switch the component's requester on and off unless the configuration lets the user choose
 * the activity type for the next waypoint. Stop also clears the handler's history in either case.
 */
package evlaria.location.activityDetection;

import activity.ActivityDetectionComponent;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.NetworkResult;
import evlaria.content.ResultCallback;
import evlaria.contents.ActivityEventReporter;
import evlaria.location.GoogleApiTaskErrorListener;
import evlaria.location.regiondetection.SmartAlertManager;
import evlaria.location.trafficDetection.TrafficDetector;
import evlaria.models.configuration.ActivityDetectionConfig;
import evlaria.models.configuration.Configuration;
import evlaria.models.enums.TransportType;
import evlaria.providers.ConfigProvider;
import evlaria.providers.LastUserActivityProvider;
import evlaria.storage.kvs.KeyValueStorage;

public class ActivityController implements ActivityChangedListener, ActivityDetectionConfigProvider, LastUserActivityProvider, TransportTypeListener {

    public final ConfigProvider configProvider;
    public final ActivityEventReporter eventReporter;
    public ActivityDetectionComponent activityRecognitionManager;
    public ActivityChangedEventHandler changedEventHandler;
    public ActivityDetectionUtils activityDetectionUtils;
    @NonNull
    public final ActivityChangedCallbackImpl changedCallback;

    public ActivityController(@NonNull Context context, @NonNull ConfigProvider configProvider,
                              @NonNull KeyValueStorage keyValueStorage,
                              @NonNull UserProvider userProvider,
                              @NonNull SmartAlertManager smartAlertManager,
                              @NonNull TrafficDetector trafficDetector,
                              @NonNull ActivityEventReporter activityEventReporter,
                              @NonNull BluetoothCarConnectionProvider carConnectionProvider) {
        this.eventReporter = activityEventReporter;
        this.configProvider = configProvider;
        // Built before the handler because the handler constructor reads the stored default, last,
        // moving and reported activity types through it.
        activityDetectionUtils = new ActivityDetectionUtils(keyValueStorage);
        // The component receives this controller, which implements ActivityChangedListener among
        // its other interfaces.
        activityRecognitionManager = new ActivityDetectionComponent(context, keyValueStorage, userProvider, this);
        changedCallback = new ActivityChangedCallbackImpl(configProvider, carConnectionProvider, smartAlertManager, trafficDetector, keyValueStorage, activityEventReporter);
        // Must come after changedCallback, which the handler keeps and calls for every report. The
        // handler also copies its thresholds from configProvider at this point.
        changedEventHandler = new ActivityChangedEventHandler(changedCallback, configProvider, activityDetectionUtils);
    }

    /**
     * Null is stored as is, replacing any listener set before.
     */
    public void setGoogleApiTaskErrorListener(@Nullable GoogleApiTaskErrorListener googleApiTaskErrorListener) {
        activityRecognitionManager.requester.errorListener = googleApiTaskErrorListener;
    }

    public void stopActivityUpdate() {
        // When the user may choose the activity type for the next waypoint, updates keep running
        // and the stored types are kept. The handler's in-memory state is cleared either way, so
        // the next detection starts from DetectedActivity.UNKNOWN with zero timestamps.
        if (!configProvider.getConfiguration().getAllowChooseActivityTypeForNextWaypoint()) {
            activityRecognitionManager.requester.stopUpdates();
            // Removes the three stored types, so a handler built later falls back to
            // DetectedActivity.UNKNOWN for each of them.
            ActivityDetectionUtils.resetCachedActivities(activityRecognitionManager.storage);
        }
        changedEventHandler.clearState();
    }

    public void startActivityUpdate() {
        // Uses the same configuration guard as stopActivityUpdate, so with that flag set neither
        // call touches the requester.
        if (!configProvider.getConfiguration().getAllowChooseActivityTypeForNextWaypoint()) {
            activityRecognitionManager.requester.startUpdates();
        }
    }

    public void updateConfig(@NonNull Configuration configuration) {
        // Only the activity detection part is applied. The handler copies the new thresholds, but
        // its final confidencePadding keeps the value computed from the thresholds it had at
        // construction.
        changedEventHandler.updateConfig(configuration.getActivityDetectionConfig());
    }

    @Override
    public boolean onActivityChanged(int activityType, int confidence) {
        // Returns false without changing any state when isRelevant rejects the type, such as
        // TILTING.
        return changedEventHandler.onActivityChanged(activityType, confidence);
    }

    @Override
    public boolean onSameActivity(int currentActivity, int confidence) {
        return changedEventHandler.onSameActivity(currentActivity, confidence);
    }

    public ActivityDetectionUtils getActivityDetectionUtils() {
        return activityDetectionUtils;
    }

    public int getCurrentUserActivity() {
        // Returns the handler's latest DetectedActivity code; getCurrentActivity below reads the
        // callback instead.
        return changedEventHandler.getCurrentUserActivity();
    }

    public int getLastMovingActivity() {
        return changedEventHandler.getLastMovingActivity();
    }

    public int getPreviousActivity() {
        return changedEventHandler.getPreviousUserActivity();
    }

    public int getCurrentActivityConfidenceLevel() {
        return changedEventHandler.getCurrentConfidenceLevel();
    }

    public int getPreviousActivityConfidenceLevel() {
        return changedEventHandler.getPreviousConfidenceLevel();
    }

    public long getLastTimeActivityChanged() {
        // Gives wall-clock milliseconds of the last onActivityChanged call, or 0 before any call
        // and after stopActivityUpdate.
        return changedEventHandler.getTimeOfLastActivityChange();
    }

    public long getLastTimeMovingActivityChanged() {
        return changedEventHandler.getTimeOfLastMovingActivityChange();
    }

    public long getTimeOfPreviousActivityChange() {
        return changedEventHandler.getTimeOfPreviousActivityChange();
    }

    public void updateActivityChangedFromUser(int activityType) {
        // Only reports the user's choice; the handler's tracked activity and history stay as they
        // were.
        eventReporter.reportActivityChange(activityType);
    }

    @NonNull
    @Override
    public ActivityDetectionConfig getActivityDetectionConfig() {
        // Read fresh on each call, so it can differ from the values the handler copied until
        // updateConfig is called with the new configuration.
        return configProvider.getConfiguration().getActivityDetectionConfig();
    }

    @Override
    public int getCurrentActivity() {
        // Read from changedCallback, not from the handler that getCurrentUserActivity reads.
        return changedCallback.getCurrentActivity();
    }

    @Override
    public int getCurrentActivityConfidence() {
        return changedCallback.getCurrentActivityConfidence();
    }

    @Override
    public void reportUserTransportType(@NonNull TransportType transportType, @NonNull ResultCallback<NetworkResult> callback) {
        // The network outcome arrives later through callback; this method does not wait for it.
        eventReporter.reportUserTransportType(transportType, callback);
    }
}
