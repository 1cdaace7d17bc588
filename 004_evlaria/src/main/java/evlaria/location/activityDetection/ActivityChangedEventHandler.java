package evlaria.location.activityDetection;

import androidx.annotation.NonNull;

import com.google.android.gms.location.DetectedActivity;

import evlaria.models.configuration.ActivityDetectionConfig;
import evlaria.providers.ConfigProvider;

public class ActivityChangedEventHandler implements ActivityChangedListener {

    //region configuration
    public static final short DEFAULT_ACTIVITY = DetectedActivity.UNKNOWN;
    /** the time between two different activities (any type, not only moving one) that is necessary to call it "stable". */
    public long minChangeInterval;
    /** time to wait since the last stable point until activity is stable again */
    public long convergenceCap;
    public long minTimeToBeStationary; /* minimum time of user being still to call it is a "stationary" */
    /** whether the default activity is driving */
    public boolean defaultActivityDriving;
    public int highConfidenceThreshold;
    public int decisiveConfidenceThreshold;
    public int drivingConfidenceThreshold;
    public int walkingReportConfidenceThreshold;
    public boolean reportWhenUnstable;
    //endregion


    /** the current activity type. */
    public int currentUserActivity;

    /** is the current state stable (and we can conclude what's the current movement based on it) */
    public boolean stable;

    /** is the user stationary (not moving by any means) now */
    public boolean currentlyStationary;

    /** the previous activity type, or 4 if no previous activity */
    public int previousUserActivity;

    /** the activity before the previous one */
    public int olderUserActivity;

    /** the last moving activity type or 4 if none */
    public int lastMovingActivity;

    /** last reported activity type or 4 if none */
    public int lastReportedActivity;

    /** last unstable activity for which we called NOT STABLE callback, or 4 if not set */
    public int lastReportedUnstableActivity;

    /** confidence of the current activity type, or 0 if no activity */
    public int currentConfidenceLevel;

    /** confidence of the previous activity type, or 0 if no activity */
    public int previousConfidenceLevel;

    /** confidence of the activity before the previous one */
    public int olderConfidenceLevel;


    public final int confidencePadding;

    /** the timestamp of last activity change, or 0 if no any activity change yet */
    public long timeOfLastActivityChange;

    /** the timestamp of last movement activity change, or 0 if never been moving */
    public long timeOfLastMovingActivityChange;

    /** the timestamp of previous activity change, or 0 if no any activity change yet */
    public long timeOfPreviousActivityChange;

    /** the timestamp of the activity change before the previous one */
    public long timeOfOlderActivityChange;

    /** to count consecutive high confidence results */
    public int sequentialHighConfidenceCount;

    /** the timestamp of last activity change when a stable state was found, used to determine if we reached convergence time cap */
    public long timeOfLastStableState;

    public ActivityChangedCallback callback;

    //region initializing

    public ActivityChangedEventHandler(@NonNull ActivityChangedCallback callback, @NonNull ConfigProvider configProvider,
                                       @NonNull ActivityDetectionUtils activityDetectionUtils) {
        this(callback, configProvider, activityDetectionUtils.isDefaultActivityDriving(),
                activityDetectionUtils.getLastUserActivity(DEFAULT_ACTIVITY),
                activityDetectionUtils.getLastMovingActivity(DEFAULT_ACTIVITY),
                activityDetectionUtils.getLastReportedActivity(DEFAULT_ACTIVITY));
    }

    public ActivityChangedEventHandler(@NonNull ActivityChangedCallback callback, @NonNull ConfigProvider configProvider,
                                       boolean defaultActivityIsDriving, int lastUserActivityType, int lastMovingActivityType, int lastReportedActivityType) {
        // Thresholds and time limits must be loaded before confidencePadding is computed below,
        // since the padding is derived from them.
        updateConfig(configProvider.getConfiguration().getActivityDetectionConfig());

        defaultActivityDriving = defaultActivityIsDriving;
        currentUserActivity = lastUserActivityType;
        lastMovingActivity = lastMovingActivityType;
        lastReportedActivity = lastReportedActivityType;

        // A stored moving activity may be missing while the stored current activity is itself
        // moving; in that case the current one also counts as the last moving activity, so it is
        // not reported again as new.
        if (lastMovingActivity == DetectedActivity.UNKNOWN
                && ActivityDetectionUtils.isMoving(currentUserActivity)) {
            lastMovingActivity = currentUserActivity;
        }
        previousUserActivity = DetectedActivity.UNKNOWN;
        olderUserActivity = DetectedActivity.UNKNOWN;
        lastReportedUnstableActivity = DetectedActivity.UNKNOWN;

        // Computed once here from the config thresholds; a later updateConfig call does not
        // refresh it.
        confidencePadding = getConfidencePadding();

        this.callback = callback;
    }
    //endregion

    //region incoming events handling
    /**
     * Adds and updates the user activity type and confidence level
     *
     * @return true if the new activity was handled because the new activity seems relevant
     */
    @Override
    public boolean onActivityChanged(int activityType, int confidence) {
        if (!ActivityDetectionUtils.isRelevant(activityType)) {
            return false;
        }

        // Shifts the three-slot history (older <- previous <- current) before storing the new
        // sample, so fromStillIn2Steps and the minChangeInterval check can see two changes back.
        olderUserActivity = previousUserActivity;
        timeOfOlderActivityChange = timeOfPreviousActivityChange;
        olderConfidenceLevel = previousConfidenceLevel;

        // Moving the current to the previous
        previousUserActivity = currentUserActivity;
        previousConfidenceLevel = currentConfidenceLevel;
        timeOfPreviousActivityChange = timeOfLastActivityChange;

        // adding the new to the current
        timeOfLastActivityChange = System.currentTimeMillis();
        currentUserActivity = activityType;
        currentConfidenceLevel = confidence;

        // Stability must be decided before checkStateChange, which only raises movement callbacks
        // when stable is true.
        setStableState();

        // Passes true so checkMovementStateChange runs; on same-activity updates it is skipped and
        // currentlyStationary is not reset.
        checkStateChange(decisiveConfidenceThreshold, true);

        return true;
    }

    /**
     * handles update of the same activity as the current one
     *
     * @return true if the activity was handled because the new activity type is relevant
     */
    @Override
    public boolean onSameActivity(int currentActivity, int confidence) {
        if (!ActivityDetectionUtils.isRelevant(currentActivity)) {
            return false;
        }

        // Evaluated against the old confidence before currentConfidenceLevel is overwritten below;
        // afterwards the two values would be equal.
        boolean incrementedThreshold = confidenceIncreasedInThreshold(currentConfidenceLevel, confidence);
        // An unstable state may become stable as confidence rises; on a stable state the stability
        // is kept and not re-evaluated.
        if (!stable) {
            currentConfidenceLevel = confidence;
            setStableState();
        }

        if (stable) {
            currentConfidenceLevel = confidence;
            if (shouldReportActivityChange(currentActivity, currentConfidenceLevel)) {
                reportActivityChange(currentUserActivity, currentConfidenceLevel);
            }

            // Crossing the high or the decisive threshold re-runs the transition check at the
            // decisive level; otherwise a weaker confidence may be accepted after repeated high
            // readings.
            if (incrementedThreshold) {
                checkStateChange(decisiveConfidenceThreshold, false);

            } else if (canCompromiseConfidence(confidence)) {
                // Uses the observed confidence as the required level, so the movement checks in
                // checkStateChange pass with this sample.
                checkStateChange(confidence, false);

            } else if (becameStationary()) {
                callback.onStationary();
            }

        } else { // is not yet stable
            onUnstableActivityUpdate(currentActivity, confidence);
        }

        return true;
    }
    //endregion

    //region activity state handling

    /**
     * Handle the state change of activity recognition.
     * Notifies subscribers on any relevant activity change.
     */
    public void checkStateChange(int requiredConfidence, boolean stableJustChanged) {
        // Short-circuit: checkMovementStateChange, which also clears currentlyStationary, only
        // runs on a real activity change.
        boolean activityChanged = stableJustChanged && checkMovementStateChange();

        if (stable) {
            if (currentConfidenceLevel >= highConfidenceThreshold) {
                callback.onConfidentActivityChange(currentUserActivity, currentConfidenceLevel);
            }

            // Order matters: decrease is checked before increase, and only one branch fires per
            // update.
            if (isMovementDecreased(requiredConfidence)) {
                onMovementDecreased(activityChanged);

            } else if (isMovementIncreased(requiredConfidence)) {
                onMovementIncreased(isCurrentFastEnough(requiredConfidence, defaultActivityDriving), activityChanged);

            } else if (activityChanged) {
                onMovingActivityChanged();

            } else if (becameStationary()) {
                callback.onStationary();

            } else if (shouldReportActivityChange(currentUserActivity, currentConfidenceLevel)) {
                reportActivityChange(currentUserActivity, currentConfidenceLevel);
            }

        } else { // is not yet stable
            onUnstableActivityUpdate(currentUserActivity, currentConfidenceLevel);
        }
    }

    /**
     * The first flag gates the callback: with default driving only a driving activity counts as an
     * increase, otherwise any moving activity does.
     */
    public void onMovementIncreased(boolean fromDrivingOrOtherByFoot, boolean hasActivityChangedSinceStable) {
        if (fromDrivingOrOtherByFoot) {
            callback.onMovementIncreased();
        }
        if (hasActivityChangedSinceStable) {
            onMovingActivityChanged();
        }
    }

    public void onMovementDecreased(boolean hasActivityChangedSinceStable) {
        callback.onMovementDecreased();
        if (hasActivityChangedSinceStable) {
            onMovingActivityChanged();
        }
    }

    /**
     * Records the new moving activity even when it was not reported because its confidence was
     * below the reporting threshold.
     */
    public void onMovingActivityChanged() {
        if (shouldReportActivityChange(currentUserActivity, currentConfidenceLevel)) {
            reportActivityChange(currentUserActivity, currentConfidenceLevel);
        }
        timeOfLastMovingActivityChange = timeOfLastActivityChange;
        lastMovingActivity = currentUserActivity;
    }

    /**
     * For example, walking to still needs the previous walking sample at the high threshold and
     * the still sample at the required confidence.
     */
    public boolean isMovementDecreased(int requiredConfidence) {
        return (currentConfidenceLevel >= requiredConfidence && (
                fromMovementToStill() ||
                fromDrivingToWalking() ||
                fromDrivingToBiking()));
    }

    public boolean isMovementIncreased(int requiredConfidence) {
        return (currentConfidenceLevel >= requiredConfidence && (
                fromWalkingToDriving() ||
                fromBikingToDriving() ||
                (ActivityDetectionUtils.isMoving(currentUserActivity) && (fromStillIn1step() || fromStillIn2Steps() || fromUnknown()))));
    }

    /**
     * The not-stable callback fires only once per activity until a stable state is found again or
     * a different activity reaches high confidence.
     */
    public void onUnstableActivityUpdate(int currentActivity, int confidence) {
        if (reportWhenUnstable && shouldReportActivityChange(currentActivity, confidence)) {
            reportActivityChange(currentActivity, confidence);
        }
        if (confidence >= highConfidenceThreshold &&
                currentActivity != DetectedActivity.UNKNOWN
                && lastReportedUnstableActivity != currentActivity) {

            lastReportedUnstableActivity = currentActivity;
            callback.onNotStable(currentActivity);
        }
    }

    /**
     * Driving and walking use their own report thresholds; running, biking and the rest use the
     * decisive one.
     */
    public int getRequiredConfidenceForReportingActivity(int activityType) {
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                return drivingConfidenceThreshold;
            case DetectedActivity.ON_FOOT:
            case DetectedActivity.WALKING:
                return walkingReportConfidenceThreshold;
        }
        return decisiveConfidenceThreshold;
    }
    //endregion

    //region helpers
    /**
     * Decides if the user is stationary for a while, based on config, timestamp, and current activity.
     */
    public boolean becameStationary() {
        // Latches: once stationary, the method returns false until checkMovementStateChange clears
        // the flag, so onStationary fires once.
        if (currentlyStationary) {
            return false; // already reached stationary earlier
        }
        currentlyStationary = currentUserActivity == DetectedActivity.STILL &&
                currentConfidenceLevel >= highConfidenceThreshold &&
                timeOfLastActivityChange > 0 && (System.currentTimeMillis() - timeOfLastActivityChange) > minTimeToBeStationary;
        return currentlyStationary;
    }

    /**
     * Returns true if the current activity is driving (or moving, when walking is not ignored) with enough confidence
     */
    public boolean isCurrentFastEnough(int requiredConfidence, boolean ignoreWalking) {
        return (ignoreWalking ? ActivityDetectionUtils.isDriving(currentUserActivity) : ActivityDetectionUtils.isMoving(currentUserActivity))
                && currentConfidenceLevel >= requiredConfidence;
    }

    public boolean fromStillIn2Steps() {
        return ActivityDetectionUtils.isMoving(previousUserActivity)
                && olderUserActivity == DetectedActivity.STILL
                && olderConfidenceLevel >= highConfidenceThreshold;
    }

    public boolean fromStillIn1step() {
        return previousUserActivity == DetectedActivity.STILL
                && previousConfidenceLevel >= highConfidenceThreshold;
    }

    /**
     * Covers history cleared by clearState or the constructor, where previous and older are both
     * unknown; by-foot before unknown counts only when the current is driving.
     */
    public boolean fromUnknown() {
        return previousUserActivity == DetectedActivity.UNKNOWN
                && (olderUserActivity == DetectedActivity.UNKNOWN
                || olderUserActivity == DetectedActivity.STILL
                || ActivityDetectionUtils.isByFoot(olderUserActivity) && ActivityDetectionUtils.isDriving(currentUserActivity));
    }

    public boolean fromBikingToDriving() {
        return previousUserActivity == DetectedActivity.ON_BICYCLE
                && currentUserActivity == DetectedActivity.IN_VEHICLE;
    }

    public boolean fromWalkingToDriving() {
        return (ActivityDetectionUtils.isByFoot(previousUserActivity) && ActivityDetectionUtils.isDriving(currentUserActivity));
    }

    public boolean fromMovementToStill() {
        return currentUserActivity == DetectedActivity.STILL &&
                ActivityDetectionUtils.isMoving(previousUserActivity)
                && previousConfidenceLevel >= highConfidenceThreshold;
    }

    public boolean fromDrivingToWalking() {
        return ActivityDetectionUtils.isByFoot(currentUserActivity) && ActivityDetectionUtils.isDriving(previousUserActivity)
                && previousConfidenceLevel >= highConfidenceThreshold;
    }

    public boolean fromDrivingToBiking() {
        return currentUserActivity == DetectedActivity.ON_BICYCLE &&
                ActivityDetectionUtils.isDriving(previousUserActivity)
                && previousConfidenceLevel >= highConfidenceThreshold;
    }

    /**
     * returns true if no activity was reported yet for the current user movement session.
     */
    public boolean activityNotReportedYet(int currentActivity) {
        // Two activities that share a server type, such as walking and on-foot, are treated as
        // already reported, unless no moving activity is known.
        return (lastReportedActivity != currentActivity
                && (lastMovingActivity == DetectedActivity.UNKNOWN ||
                ActivityDetectionUtils.getServerMappedActivityType(currentActivity) != ActivityDetectionUtils.getServerMappedActivityType(lastMovingActivity)));
    }

    /**
     * True only when the confidence rose and crossed at least one of the two thresholds in this
     * step, e.g. 60 to 80 with a high threshold of 75.
     */
    public boolean confidenceIncreasedInThreshold(int previousConfidence, int currentConfidence) {
        return currentConfidence > previousConfidence &&
                ((currentConfidence >= highConfidenceThreshold && previousConfidence < highConfidenceThreshold) ||
                        (currentConfidence >= decisiveConfidenceThreshold && previousConfidence < decisiveConfidenceThreshold));
    }

    /**
     * @return true if we can compromise on recognized confidence level and call for state change with that confidence
     * we can 'compromise' if we reached decisive activity threshold or 'above high threshold' for several times in a row
     */
    public boolean canCompromiseConfidence(int confidence) {
        // Outcomes: decisive always passes; below high plus padding resets the run; between them
        // counts toward three in a row. E.g. high 70, decisive 90 gives padding 10, so 80 to 89
        // counts.
        if (confidence >= decisiveConfidenceThreshold) {
            return true;
        }

        if (confidence < highConfidenceThreshold + confidencePadding) { // hasn't reached anything significant
            sequentialHighConfidenceCount = 0;
            return false;

        } else { // above high threshold (but below decisive)
            ++sequentialHighConfidenceCount;
            // Fixed at 3; getMinSequentialActivitiesThreshold is not consulted here.
            return sequentialHighConfidenceCount >= 3;
        }
    }

    /**
     * sets whether the user is in stable state.
     * Stable state is when the activity did not change too quickly, or the convergence cap has passed since the last stable state
     */
    public void setStableState() {
        stable = false;
        // Stable if a confident sample came at least minChangeInterval after the change two steps
        // back, or if convergenceCap (when positive) has elapsed since the last stable point.
        if (isValidForStability(currentUserActivity) &&
                ((currentConfidenceLevel >= highConfidenceThreshold &&
                        minChangeInterval <= timeOfLastActivityChange - timeOfOlderActivityChange)
                        || (convergenceCap > 0 && convergenceCap <= timeOfLastActivityChange - timeOfLastStableState))) {
            stable = true;
            // Resetting this lets onNotStable fire again for the same activity after the next loss
            // of stability.
            lastReportedUnstableActivity = DetectedActivity.UNKNOWN;
            timeOfLastStableState = timeOfLastActivityChange;
        }
    }

    public boolean shouldReportActivityChange(int currentActivity, int currentConfidence) {
        return shouldReportActivityChange(currentActivity, currentConfidence, getRequiredConfidenceForReportingActivity(currentActivity));
    }

    public boolean shouldReportActivityChange(int currentActivity, int currentConfidence, int threshold) {
        return currentConfidence >= threshold
                && ActivityDetectionUtils.isMoving(currentActivity) && activityNotReportedYet(currentActivity);
    }

    /**
     * Clears stationary on any moving or non-still activity; a still sample keeps the current
     * flag.
     */
    public boolean checkMovementStateChange() {
        boolean changed = false;
        if (ActivityDetectionUtils.isMoving(currentUserActivity)) {
            currentlyStationary = false;
            if (currentUserActivity != lastMovingActivity) {
                changed = true;
            }

        } else if (currentUserActivity != DetectedActivity.STILL) {
            currentlyStationary = false;
        }
        return changed;
    }

    /**
     * Remembers the reported type so activityNotReportedYet suppresses duplicate reports.
     */
    public void reportActivityChange(int currentActivity, int currentConfidence) {
        callback.onMovingActivityChanged(currentActivity, currentConfidence);
        lastReportedActivity = currentActivity;
    }
    //endregion

    //region getters
    public int getCurrentUserActivity() {
        return currentUserActivity;
    }

    public int getLastMovingActivity() {
        return lastMovingActivity;
    }

    public int getPreviousUserActivity() {
        return previousUserActivity;
    }

    public long getTimeOfLastActivityChange() {
        return timeOfLastActivityChange;
    }

    public long getTimeOfPreviousActivityChange() {
        return timeOfPreviousActivityChange;
    }

    public long getTimeOfLastMovingActivityChange() {
        return timeOfLastMovingActivityChange;
    }

    public int getCurrentConfidenceLevel() {
        return currentConfidenceLevel;
    }

    public int getPreviousConfidenceLevel() {
        return previousConfidenceLevel;
    }

    public boolean isStable() {
        return stable;
    }

    public boolean isCurrentlyStationary() {
        return currentlyStationary;
    }

    public int getLastReportedActivity() {
        return lastReportedActivity;
    }

    /**
     * Leaves thresholds and timeOfLastStableState untouched; with the latter kept, the convergence
     * cap can make the next sample stable at once.
     */
    public void clearState() {
        lastMovingActivity = DetectedActivity.UNKNOWN;
        currentUserActivity = DetectedActivity.UNKNOWN;
        previousUserActivity = DetectedActivity.UNKNOWN;
        olderUserActivity = DetectedActivity.UNKNOWN;
        lastReportedActivity = DetectedActivity.UNKNOWN;
        lastReportedUnstableActivity = DetectedActivity.UNKNOWN;
        timeOfLastActivityChange = 0;
        timeOfLastMovingActivityChange = 0;
        timeOfPreviousActivityChange = 0;
        timeOfOlderActivityChange = 0;
        currentConfidenceLevel = 0;
        previousConfidenceLevel = 0;
        olderConfidenceLevel = 0;
        currentlyStationary = false;
        sequentialHighConfidenceCount = 0;
        stable = false;
    }
    //endregion

    public void setConvergenceTimeCap(long convergenceCap) {
        this.convergenceCap = convergenceCap;
    }

    public void setMinTimeBetweenActivitiesForStability(long minTimeBetweenActivitiesForStability) {
        this.minChangeInterval = minTimeBetweenActivitiesForStability;
    }

    public void setMinTimeToBeStationary(long minTimeToBeStationary) {
        this.minTimeToBeStationary = minTimeToBeStationary;
    }

    public int getSequentialHighConfidenceActivityCount() {
        return sequentialHighConfidenceCount;
    }

    //region overridable
    public int getConfidencePadding() {
        // Half the gap between thresholds, e.g. (90 - 70) / 2 = 10; integer division rounds down.
        return (decisiveConfidenceThreshold - highConfidenceThreshold) / 2;
    }

    public int getMinSequentialActivitiesThreshold() {
        return 3;
    }
    //endregion

    public static boolean isValidForStability(int activityType) {
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
            case DetectedActivity.ON_BICYCLE:
            case DetectedActivity.ON_FOOT:
            case DetectedActivity.STILL:
            case DetectedActivity.WALKING:
            case DetectedActivity.RUNNING:
                return true;
        }
        return false;
    }

    public void updateConfig(@NonNull ActivityDetectionConfig activityDetectionConfig) {
        highConfidenceThreshold = activityDetectionConfig.highConfidenceThreshold;
        decisiveConfidenceThreshold = activityDetectionConfig.decisiveConfidenceThreshold;
        drivingConfidenceThreshold = activityDetectionConfig.drivingConfidenceThreshold;
        walkingReportConfidenceThreshold = activityDetectionConfig.walkingReportConfidenceThreshold;
        reportWhenUnstable = activityDetectionConfig.reportWhenUnstable;
        minChangeInterval = activityDetectionConfig.minChangeInterval;
        convergenceCap = activityDetectionConfig.convergenceCap;
        minTimeToBeStationary = activityDetectionConfig.minTimeToBeStationary;
    }
}
