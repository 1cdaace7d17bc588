/*
 * Turns activity events into reports and region triggers. A moving-activity change is always
 * stored, then filtered by detected traffic and by car Bluetooth state, and it is reported only if
 * neither filter discards it. Confident changes only feed the traffic detector, which later drives
 * the traffic filter. Rising movement triggers a region exit, while falling movement, instability
 * and stationary events trigger a region entry. The latest activity and confidence are exposed
 * through `LastUserActivityProvider`.
 */
package evlaria.location.activityDetection;

import evlaria.contents.ActivityEventReporter;
import evlaria.location.regiondetection.SmartAlert;
import evlaria.location.regiondetection.SmartAlertManager;
import evlaria.location.trafficDetection.TrafficDetector;
import evlaria.logging.BringgLog;
import evlaria.providers.ConfigProvider;
import evlaria.providers.LastUserActivityProvider;
import evlaria.storage.kvs.KeyValueStorage;

public class ActivityChangedCallbackImpl implements ActivityChangedCallback, LastUserActivityProvider {
    private static final String TAG = "ActivityChangedCallbackImpl";

    public final BluetoothCarConnectionProvider bluetoothCarConnectionProvider;
    public final ActivityEventReporter activityEventReporter;
    public final ConfigProvider configProvider;
    public final KeyValueStorage storage;
    public final SmartAlertManager smartAlertManager;
    public final TrafficDetector trafficDetector;

    /**
     * `Integer.MIN_VALUE` marks "no activity seen yet", and confidence stays 0 until the first
     * moving-activity event.
     */
    public int currentActivity = Integer.MIN_VALUE;
    public int currentConfidence;

    public ActivityChangedCallbackImpl(ConfigProvider configProvider, BluetoothCarConnectionProvider bluetoothCarConnectionProvider, SmartAlertManager smartAlertManager, TrafficDetector trafficDetector, KeyValueStorage storage, ActivityEventReporter activityEventReporter) {
        this.configProvider = configProvider;
        this.activityEventReporter = activityEventReporter;
        this.storage = storage;
        this.trafficDetector = trafficDetector;
        this.bluetoothCarConnectionProvider = bluetoothCarConnectionProvider;
        this.smartAlertManager = smartAlertManager;
    }

    @Override
    public void onMovingActivityChanged(int type, int confidence) {
        // Keep it as the last moving activity
        ActivityDetectionUtils.storeLastMovingActivity(storage, type);

        // Set before filtering, so the getters also return activities that end up discarded.
        currentActivity = type;
        currentConfidence = confidence;

        // 0: use the activity, 1: discarded because of BT, 2: discarded because of traffic
        int activityDiscardReason = 0;
        // The traffic check runs first and takes precedence over Bluetooth. For example, with the
        // config flag on and traffic detected, walking gets reason 2 even when the Bluetooth rule
        // would also discard it. Driving types are never discarded for traffic.
        if (!ActivityDetectionUtils.isDriving(type)
                && configProvider.getConfiguration().getActivityDetectionConfig().considerTrafficInActivityChangeReports
                && trafficDetector.isTrafficDetected()) {
            // a non-driving activity while traffic is detected is discarded
            activityDiscardReason = 2;
        } else if (bluetoothCarConnectionProvider.getCarHandsFreeConnectionDataProvider().canRelyOnCarBTDetection()) {
            // This applies only when car Bluetooth detection is reliable. Driving without a car
            // connection, or walking while connected, is discarded below confidence 90. For
            // example, driving, unconnected, at 85 gives reason 1, while the same at 90 is kept.
            if ((ActivityDetectionUtils.isDriving(type) && !bluetoothCarConnectionProvider.getCarHandsFreeConnectionDataProvider().isConnectedToCarBT() && confidence < 90) ||
                    (ActivityDetectionUtils.isWalking(type) && bluetoothCarConnectionProvider.getCarHandsFreeConnectionDataProvider().isConnectedToCarBT() && confidence < 90)) {
                activityDiscardReason = 1;
            }
        }

        // Only case 0 stores the last reported activity and notifies the reporter; the last moving
        // activity was already stored regardless of the outcome.
        switch (activityDiscardReason) {
            case 0:
                BringgLog.info(TAG, ActivityDetectionUtils.getNameFromType(type));
                ActivityDetectionUtils.storeLastReportedActivity(storage, type);
                activityEventReporter.reportActivityChange(type);
                break;
            case 2:
                BringgLog.info(TAG, "activity discarded: " + ActivityDetectionUtils.getNameFromType(type) + "; reason: " + "traffic");
                break;
            case 1:
                BringgLog.info(TAG, "activity discarded: " + ActivityDetectionUtils.getNameFromType(type) + ", confidence: " + confidence + "; reason: " + "BT");
                break;
        }
    }

    @Override
    public void onConfidentActivityChange(int type, int confidence) {
        // Only forwards the event to the traffic detector; nothing is reported here.
        trafficDetector.onActivityChangeEvent(type, confidence);
    }

    @Override
    public void onMovementIncreased() {
        // Exit region immediately once movement increases
        smartAlertManager.onTriggerForExitRegion(SmartAlert.TRIGGER_TYPE_ACTIVITY);
    }

    @Override
    public void onMovementDecreased() {
        triggerEnterRegion();
    }

    @Override
    public void onNotStable(int unstableActivityType) {
        BringgLog.info(TAG, "activity: " + ActivityDetectionUtils.getNameFromType(unstableActivityType));
        triggerEnterRegion();
    }

    @Override
    public void onStationary() {
        BringgLog.info(TAG, "ACTIVITY_STATIONARY");
        triggerEnterRegion();
    }

    /**
     * Shared by the movement-decreased, not-stable and stationary callbacks, so all three request
     * the same region entry.
     */
    public void triggerEnterRegion() {
        smartAlertManager.onTriggerForEnterRegion(SmartAlert.TRIGGER_TYPE_ACTIVITY);
    }

    @Override
    public int getCurrentActivity() {
        // Returns `Integer.MIN_VALUE` until the first moving-activity event arrives.
        return currentActivity;
    }

    @Override
    public int getCurrentActivityConfidence() {
        return currentConfidence;
    }
}
