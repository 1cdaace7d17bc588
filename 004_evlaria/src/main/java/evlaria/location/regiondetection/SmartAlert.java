/*
 * A geofence trigger is re-checked against successive location fixes before it is accepted or
 * dropped. The constructor stores the trigger and the distance from the geofence centre to the
 * triggering fix. Each evaluateStep call records a numbered StepItem and then either adds a vote,
 * accepts through handle, or drops through cancel. handle, and cancel by default, go through
 * finish, which stamps the data and passes the step list to the Reporter; both then notify the
 * SmartAlertDecisionCallback. The static ruleVerifier is shared by every instance, and rule-based
 * acceptance is skipped while it is null.
 */
package evlaria.location.regiondetection;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.location.Geofence;

import evlaria.location.activityDetection.ActivityDetectionUtils;
import evlaria.location.activityDetection.CarHandsFreeConnectionDataProvider;
import evlaria.location.geofence.BringgGeofence;
import evlaria.location.regiondetection.rules.GeofenceRule;
import evlaria.location.regiondetection.rules.GeofenceRuleVerifier;
import evlaria.logging.BringgLog;
import evlaria.models.SmartAlertConfig;
import evlaria.models.configuration.LocationFrequencyConfig;
import evlaria.util.LocationUtil;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmartAlert {

    /**
     * Trigger kinds. Here they are only stored, after the constructor's short cast, and logged by
     * finish.
     */
    public static final short TRIGGER_TYPE_GEOFENCE = 1;
    public static final short TRIGGER_TYPE_ACTIVITY = 2;
    public static final short TRIGGER_TYPE_LOCATION = 3;
    public static final short TRIGGER_TYPE_CAR_BLUETOOTH = 4;
    public static final short TRIGGER_TYPE_CHARGER = 5;
    public static final short TRIGGER_TYPE_VERIFICATION = 6;

    public final Reporter reporter;
    /**
     * Set by cancel. Once true, evaluateStep returns without recording further steps.
     */
    public boolean canceled;
    /**
     * Set only by handle. evaluateStep does not read it.
     */
    public boolean handled;

    @NonNull
    public final BringgGeofence geofence;
    public final int triggeredUserActivity;
    public final short triggerType;
    public final long triggeredTs;
    /**
     * Distance from the geofence centre to the triggering fix, or 0 when there was no fix. Later
     * steps compare their own distance with it to tell whether the user has come nearer.
     */
    public final float initialDistance;

    /**
     * Vote counters. At the start of each step, acceptedCount >= 1 or rejectedCount >= 2 makes
     * majoritySuggestsToCancel true. postponeCount limits how many steps may be deferred because
     * of bad accuracy.
     */
    public int acceptedCount;
    public int rejectedCount;
    public int postponeCount;
    public final int originallyTriggeredBy;
    @NonNull
    public final List<StepItem> steps = new CopyOnWriteArrayList<>();
    public final SmartAlertConfig config;

    @NonNull
    public final SmartAlertDecisionCallback decisionCallback;

    /**
     * Static, so setting it changes rule checks for every alert, including those already running.
     */
    public static GeofenceRuleVerifier ruleVerifier;

    public static void setRuleVerifier(GeofenceRuleVerifier ruleVerifier){
        SmartAlert.ruleVerifier = ruleVerifier;
    }

    public SmartAlert(@NonNull SmartAlertData data, SmartAlertConfig config, @NonNull SmartAlertDecisionCallback callback, Reporter reporter) {
        geofence = data.getGeofence();
        triggeredUserActivity = data.getCurrentActivity();
        triggerType = (short) data.getTriggerType();
        originallyTriggeredBy = data.getOriginallyTriggeredBy();
        this.reporter = reporter;
        triggeredTs = data.getTriggeredTs();
        decisionCallback = callback;
        this.config = config;

        // The geofence must be non-null here, because its coordinates are read whenever the data
        // carries a location.
        Location location = data.getLocation();
        if (location != null) {
            initialDistance = LocationUtil.distanceBetween(geofence.getLatitude(), geofence.getLongitude(),
                    location.getLatitude(), location.getLongitude());
        } else {
            initialDistance = 0f;
        }
    }

    /**
     * Returns the time between the first and last recorded steps. For example, steps stamped 1000
     * and 4500 give 3500. Fewer than two steps give 0, and a null end entry is logged and gives
     * -1.
     */
    public final long getTraceDuration() {
        if (steps.size() < 2) return 0L;
        StepItem firstStep = steps.get(0);
        StepItem lastStep = steps.get(steps.size() - 1);
        if (firstStep == null) {
            BringgLog.nonFatal("report smart alert", "first step is null; last step is " + (lastStep == null ? "null" : "not null") + "; size is " + steps.size(), new IllegalStateException("smart alert first step is null"));
            return -1;
        }
        if (lastStep == null) {
            BringgLog.nonFatal("report smart alert", "last step is null; size is " + steps.size(), new IllegalStateException("smart alert last step is null"));
            return -1;
        }
        return lastStep.getCurrentTs() - firstStep.getCurrentTs();
    }

    public void cancel(SmartAlertData data) {
        cancel(data, true);
    }

    /**
     * With finish false the alert is marked canceled and the callback is told, but nothing is
     * reported or logged through finish.
     */
    public void cancel(SmartAlertData data, boolean finish) {
        canceled = true;
        if (finish) {
            finish(data);
        }
        if (decisionCallback != null){
            decisionCallback.onSmartAlertCanceled(geofence.getRequestId());
        }
    }

    public void start(SmartAlertData data) {
        String trace = "geofence: " + new Date(System.currentTimeMillis());
        evaluateStep(data);
    }

    /**
     * Runs one decision step on a fresh fix. Branches are tried in order: missing fix, duplicate
     * fix, too early, beacon exit, suspicion, bad accuracy, medium accuracy, then high-accuracy
     * rules and votes. Each path records exactly one step code before voting, accepting, canceling
     * or returning.
     */
    public void evaluateStep(@NonNull SmartAlertData data) {
        Location location = data.getLocation();
        // Without a fix the alert is accepted at once, with step -1, unless it was already
        // canceled.
        if (location == null) {
            if (!canceled) {
                final String id = geofence.getRequestId();
                recordStep(id, -1, data);
                handle(data);
            }
            return;
        }

        // The data is updated with distance, transition and trigger time before the canceled
        // check, so even a canceled alert's data gets these values.
        data.setDistance(LocationUtil.distanceBetween(geofence.getLatitude(), geofence.getLongitude(),
                location.getLatitude(), location.getLongitude()));
        data.setTransitionType(geofence.getTransitionType());
        data.setTriggeredTs(triggeredTs);
        final float accuracy = location.getAccuracy();
        // This flag is computed from the votes as they stood before this step.
        final boolean majoritySuggestsToCancel = rejectedCount >= 2 || acceptedCount >= 1;
        if (canceled) {
            return;
        }
        // A fix whose time equals the previous step's fix time is recorded as 16 and ignored. Two
        // null locations also count as identical.
        boolean isIdenticalToLastLocationData = false;
        StepItem lastStep = getStepAt(steps.size() - 1);
        if (lastStep != null) {
            final Location lastLocation = lastStep.getData().getLocation();
            final Location currentLocation = data.getLocation();
            if (lastLocation != null && currentLocation != null) {
                isIdenticalToLastLocationData = lastLocation.getTime() == currentLocation.getTime();
            } else {
                isIdenticalToLastLocationData = lastLocation == currentLocation;
            }
        }
        final String id = geofence.getRequestId();

        if (isIdenticalToLastLocationData) {
            recordStep(id, 16, data);
            return;
        }

        // Example: a fastest interval of 5000 and a config value of 10000 give 10000. A fix 8000
        // ms after the trigger then records step 9 and stops.
        final long minIntervalForAlgorithmRun = Math.max(LocationFrequencyConfig.LOCATION_REQUEST_FASTEST_INTERVAL,
                config.getMinIntervalForAlgorithmRun());
        final boolean shouldStopAlgorithm;
        long timeDiff = data.getLocation().getTime() - data.getTriggeredTs();
        // If the fix is not later than the trigger, the wall clock is used to measure elapsed time
        // instead.
        if (timeDiff <= 0) {
            BringgLog.debug("SmartAlertAlgorithm", "location time is before trigger time, using current time instead");
            timeDiff = System.currentTimeMillis() - data.getTriggeredTs();
        }
        shouldStopAlgorithm = timeDiff < minIntervalForAlgorithmRun;
        if (shouldStopAlgorithm) {
            recordStep(id, 9, data);
            return;
        }

        // Beacon mode applies to exit transitions only and runs before the suspicion and
        // accuracy branches, so those are never reached for it.
        if (data.isBeaconConfigEnabled() && Geofence.GEOFENCE_TRANSITION_EXIT == data.getTransitionType()) {
            // A bad-accuracy beacon fix postpones, with step 14, until the configured limit is
            // reached. After that it cancels with step 13.
            if (location.getAccuracy() > config.getBadAccuracy()) {
                if (postponeCount < config.getMaxStepRequiredToPostponeByAccuracy()) {
                    recordStep(id, 14, data);
                    postponeCount++;
                } else {
                    recordStep(id, 13, data);
                    cancel(data);
                }
                return;
            }
            // A decision is made only once each of the last minSteps steps has good accuracy and
            // none was a postpone (step 7). For example, with minSteps 3 and 5 steps, indices 4, 3
            // and 2 are checked. Fewer steps than minSteps keep voting.
            boolean stopConsideringGpsData = false;
            int minSteps = config.getMinRequiredStepsToMakeADecisionWhenBeaconEnabled();
            int size = steps.size();
            if (size >= minSteps) {
                stopConsideringGpsData = true;
                for (int i = size - 1; i >= size - minSteps; --i) {
                    StepItem step = getStepAt(i);
                    if (step.getStep() == 7 || step.getData().getLocation().getAccuracy() >= config.getBadAccuracy()) {
                        stopConsideringGpsData = false;
                        break;
                    }
                }
            }
            if (!stopConsideringGpsData) {
                // This vote uses the plain radius with no accuracy margin, unlike
                // isTransitionConfirmed.
                if (Geofence.GEOFENCE_TRANSITION_EXIT == data.getTransitionType() && data.getDistance() > data.getGeofence().getRadius()) {
                    recordStep(id, 11, data);
                    incrementAccepted();
                } else {
                    recordStep(id, 12, data);
                    incrementRejected();
                }
                return;
            }
            if (isAcceptedMajority(data)) {
                this.recordStep(id, 8, data);
                handle(data);
            } else {
                recordStep(id, 13, data);
                cancel(data);
            }
            return;
        } else if (!majoritySuggestsToCancel && isSuspicious(data)) {
            recordStep(id, 4, data);
            if (steps.size() > config.getEnoughStepsForSuspicionToHandle() && decisionCallback != null) {
                decisionCallback.onSuspicionToHandle(geofence, triggeredTs, steps.get(steps.size() - 1));
            }
        } else if (!majoritySuggestsToCancel && accuracy > config.getBadAccuracy()) {
            if (postponeCount < config.getMaxStepRequiredToPostponeByAccuracy()) {
                recordStep(id, 7, data);
                postponeCount++;
            } else {
                recordStep(id, 3, data);
                cancel(data);
            }
        } else if (acceptedCount < 1 && accuracy > config.getMediumAccuracy()) {
            if (steps.size() < config.getMinRequiredStepsToMakeADecision()) {
                if (isTransitionConfirmed(data.getTransitionType(), data.getDistance(), accuracy, geofence)) {
                    this.recordStep(id, 1, data);
                    incrementAccepted();
                } else {
                    recordStep(id, 17, data);
                    incrementRejected();
                }
            } else if (isTransitionConfirmed(data.getTransitionType(), data.getDistance(), accuracy, geofence)) {
                recordStep(id, 5, data);
                handle(data);
            } else {
                recordStep(id, 17, data);
                incrementRejected();
            }
        } else {
            // Only a high-accuracy fix can be accepted instantly by a rule, a car Bluetooth state
            // or charger timing.
            if (!canceled && accuracy <= config.getHighAccuracy()) {
                final int transitionType = data.getTransitionType();
                final int triggeredActivity = triggeredUserActivity;
                final int currentActivity = data.getCurrentActivity();
                // True when the current fix is no farther from the centre than the triggering fix
                // was.
                final boolean userShouldBeNearer = data.getDistance() <= initialDistance;
                final GeofenceRule rule = new GeofenceRule(transitionType, triggeredActivity, currentActivity, userShouldBeNearer);
                // A known rule for this activity combination accepts outright; otherwise a car
                // Bluetooth state or a recent charger change does, with connected and disconnected
                // swapped between enter and exit.
                boolean handled = (ruleVerifier != null && ruleVerifier.ruleExists(rule)) || switch (transitionType) {
                    case Geofence.GEOFENCE_TRANSITION_ENTER -> data.getCarBTConnectionState() == CarHandsFreeConnectionDataProvider.CAR_BT_CONNECTION_STATE_DISCONNECTED || data.shouldCheckChargerState() && (data.getLastDisconnectedFromChargerTs() > 0 && Math.abs(data.getLastDisconnectedFromChargerTs() - data.getLocation().getTime()) < config.getIntervalValidChargerState());
                    case Geofence.GEOFENCE_TRANSITION_EXIT -> data.getCarBTConnectionState() == CarHandsFreeConnectionDataProvider.CAR_BT_CONNECTION_STATE_CONNECTED || data.shouldCheckChargerState() && (data.getLastConnectedToChargerTs() > 0 && Math.abs(data.getLastConnectedToChargerTs() - data.getLocation().getTime()) < config.getIntervalValidChargerState());
                    default -> false;
                };
                if (handled) {
                    if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        // Instant check-out only once the user moved farther than the configured distance from the first step.
                        StepItem firstStep = getStepAt(0);
                        Location firstLocation = firstStep != null ? firstStep.getData().getLocation() :
                                null;
                        Location currentLocation = data.getLocation();
                        // Without both locations the distance counts as 0, so an instant exit
                        // decision is refused.
                        handled = (firstLocation != null && currentLocation != null ? currentLocation.distanceTo(firstLocation) : 0f) > config.getMinDistanceToDecideCheckout();
                    }
                }
                if (handled) {
                    recordStep(id, 2, data);
                    handle(data);
                    return;
                }
            }
            // A high-accuracy fix that contradicts the transition counts as a rejection. When two
            // rejections already exist, it cancels instead.
            final boolean checkInCancellation = (accuracy <= config.getHighAccuracy()) && !isTransitionConfirmed(data.getTransitionType(), data.getDistance(),
                    accuracy, geofence);
            if (checkInCancellation) {
                if (rejectedCount >= 2) {
                    this.recordStep(id, 3, data);
                    cancel(data);
                } else {
                    this.recordStep(id, 6, data);
                    incrementRejected();
                }
            } else if (majoritySuggestsToCancel) {
                if (rejectedCount < 2 && isTransitionConfirmed(data.getTransitionType(), data.getDistance(), accuracy, geofence)) {
                    recordStep(id, 5, data);
                    handle(data);
                } else {
                    recordStep(id, 15, data);
                    cancel(data);
                }
            } else if (steps.size() < config.getMinRequiredStepsToMakeADecision()) {
                this.recordStep(id, 10, data);
                incrementAccepted();
            } else {
                if (isTransitionConfirmed(data.getTransitionType(), data.getDistance(), accuracy, geofence)) {
                    this.recordStep(id, 5, data);
                    handle(data);
                } else {
                    recordStep(id, 6, data);
                    incrementRejected();
                }
            }
        }
    }

    @Nullable
    public StepItem getStepAt(int index) {
        // Returns null for any index outside the list, including -1 on an empty list.
        return index < 0 || index >= steps.size() ? null : steps.get(index);
    }

    /**
     * The data must hold a location. Votes decide only when the fix is beyond radius plus
     * accuracy, and a tie counts as accepted. A rejection is sent to the callback as a step 8 that
     * is not added to the list.
     */
    public boolean isAcceptedMajority(@NonNull SmartAlertData data) {
        if (data.getDistance() > data.getGeofence().getRadius() + data.getLocation().getAccuracy()) {
            boolean accepted = acceptedCount >= rejectedCount;
            if (decisionCallback != null && !accepted) {
                StepItem step = new StepItem(System.currentTimeMillis(), 8, data);
                decisionCallback.onSuspicionToHandle(geofence, triggeredTs, step);
            }
            return accepted;
        }
        return false;
    }

    public void incrementAccepted() {
        acceptedCount++;
    }

    public void incrementRejected() {
        rejectedCount++;
    }

    public void addStep(StepItem step) {
        steps.add(step);
    }

    /**
     * Marks the alert accepted, reports it through finish, and then tells the callback.
     */
    public void handle(SmartAlertData data) {
        handled = true;
        finish(data);
        if (decisionCallback != null) {
            decisionCallback.onSmartAlertHandled(geofence, triggeredTs, data);
        }
    }

    /**
     * Synchronized, so concurrent handle and cancel calls report one at a time. The trace duration
     * overwrites the data only when it is positive.
     */
    public synchronized void finish(@NonNull SmartAlertData data) {
        data.setGeofenceData(geofence);
        data.setTriggeredTs(triggeredTs);
        if (getTraceDuration() > 0) {
            data.setTotalAlgorithmRun(getTraceDuration());
        }
        BringgLog.info("SmartAlertAlgorithm", "trigger: " + triggerType + ", total time: " + data.getTotalAlgorithmRun() + ",\ntrace:\n" +
                steps);
        if (reporter != null) {
            reporter.report(steps, data);
        }
    }

    /**
     * Each step is stamped with the current wall-clock time, which getTraceDuration later uses.
     */
    public void recordStep(String id, int step, SmartAlertData data) {
        BringgLog.debug("SmartAlertAlgorithm", "id: " + id + " step " + step);
        addStep(new StepItem(System.currentTimeMillis(), step, data));
    }

    // an enter needs to be inside the shrunk radius, an exit beyond radius + accuracy
    public boolean isTransitionConfirmed(int transitionType, float distance, float accuracy, BringgGeofence geofence) {
        // Example: radius 100, accuracy 30 and divider 2 need an enter distance under 85 and an
        // exit distance over 130.
        return (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER &&
                distance < geofence.getRadius() - accuracy / config.getAccuracyDividerOnCheckIn())
                || (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT &&
                distance > geofence.getRadius() + accuracy);
    }

    /**
     * For an enter, driving with at least the configured confidence, or a connected car Bluetooth,
     * is suspicious. For an exit, a fix within the accuracy margin is suspicious only if the user
     * is no farther than at the trigger and the activity equals 2 or 3. Other transitions are
     * never suspicious.
     */
    public boolean isSuspicious(SmartAlertData data) {
        switch (data.getTransitionType()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER: {
                int oldActivity = data.getCurrentActivity();
                int confidence = data.getActivityConfidence();
                return ActivityDetectionUtils.isDriving(oldActivity) && confidence >= config.getDecisionDrivingHighConfidence()
                        || data.getCarBTConnectionState() == CarHandsFreeConnectionDataProvider.CAR_BT_CONNECTION_STATE_CONNECTED;
            }
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                // A fix clearly outside even after subtracting its accuracy is never suspicious
                // for an exit.
                if (data.getDistance() - data.getLocation().getAccuracy() > data.getGeofence().getRadius()) {
                    return false;
                } else {
                    int oldActivity = data.getCurrentActivity();
                    boolean wasNear = data.getDistance() <= initialDistance;
                    return wasNear && (oldActivity == 2 || oldActivity == 3);
                }
        }
        return false;
    }

    @NonNull
    public BringgGeofence getGeofence() {
        return geofence;
    }

    public int getTriggeredUserActivity() {
        return triggeredUserActivity;
    }

    public int getTriggerType() {
        return triggerType;
    }

    public long getTriggeredTs() {
        return triggeredTs;
    }

    public float getInitialDistance() {
        return initialDistance;
    }

    public Reporter getReporter() {
        return reporter;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean hasBeenHandled() {
        return handled;
    }

    /**
     * Receives the full step list and the stamped data each time finish runs.
     */
    public interface Reporter {
        void report(List<StepItem> steps, SmartAlertData data);
    }
}
