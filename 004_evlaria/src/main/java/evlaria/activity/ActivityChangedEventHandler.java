package evlaria.activity;

import com.google.android.gms.location.DetectedActivity;

import evlaria.models.configuration.ActivityDetectionConfig;

/**
 * Main event handler for activity changed events from Google's play services API
 *
 * <p>
 * By implementing the {@link ActivityEventListener} interface, this class' methods
 * will be called whenever the play services detect an activity change (even if it's the same as the previous).
 * </p>
 */
public class ActivityChangedEventHandler implements ActivityEventListener {

    /**
     * Stands for "no activity known" in every history field and in clearState.
     */
    public static final short DEFAULT_ACTIVITY = DetectedActivity.UNKNOWN;

    /**
     * The current user activity detected
     */
    private int currentUserActivity;

    /**
     * Last moving activity
     */
    private int lastMovingActivity;

    /**
     * Previous activity detected
     */
    private int previousUserActivity;

    /**
     * The activity before the last one detected
     */
    private int secondPreviousActivity;

    /**
     * The activity last reported ({@link #lastMovingActivity} should only be used for more strict control on reports)
     */
    private int lastReportedActivity;

    /**
     * The last activity reported as not stable
     */
    private int lastNotStableActivity;

    /**
     * The activity detection update time of the current activity detected
     */
    private long timeOfLastActivityChange;

    /**
     * The activity detection update time of the last activity detected
     */
    private long timeOfPreviousActivityChange;

    /**
     * The activity detection update time of the activity before last
     */
    private long timeOfSecondPreviousActivityChange;

    /**
     * The happened time of the last activity change to a moving activity
     */
    private long timeOfLastMovingActivityChange;

    /**
     * Current confidence level of activity detected
     */
    private int currentConfidence;

    /**
     * Previous activity detected's confidence level
     */
    private int previousConfidence;

    /**
     * Before last detected activity's confidence level
     */
    private int secondPreviousConfidence;

    /**
     * Whether the currently saved activity is 'stable' or not
     * <p>
     * Updated in {@link #setStableState()} upon detecting activity changes / same in
     * {@link #onActivityChanged(int, int)}/{@link #onSameActivity(int, int)}.
     * </p>
     */
    private boolean stable;

    /**
     * The timestamp of the last detected activity change that was considered stable (or 0 if none otherwise)
     */
    private long timeOfLastStableState;

    /**
     * Whether the user stopped moving and hasn't changed his stationary activity for long enough
     */
    private boolean currentlyStationary;

    /**
     * Amount of high confidence activities passed in a row.
     * <p>
     * If this amount reaches the threshold (defined in {@link #getMinSequentialActivitiesThreshold()}),
     * the confidence can be compromised on in {@link #canCompromiseConfidence(int)}.
     * </p>
     * <p>
     * This counter gets reset whenever a confidence is lower than the high confidence threshold plus the padding.
     * </p>
     */
    private int sequentialHighConfidenceCount;

    /**
     * Half the distance between the high and decisive confidence thresholds;
     * a confidence above high plus this padding is good enough to count towards compromising
     */
    private final int confidencePadding;

    /**
     * The amount of sequential high confidence activities needed to compromise on the confidence.
     */
    private final int minSequentialActivitiesThreshold = 3;

    /**
     * The confidence level for a confident activity update event
     */
    private int highConfidenceThreshold;

    /**
     * The confidence level for a decisive activity update event
     */
    private int decisiveConfidenceThreshold;

    private ActivityChangedCallback callback;

    /**
     * Minimal confidence required for reporting driving
     */
    private int drivingConfidenceThreshold;

    /**
     * The confidence required to report a walking activity state on user's movement
     */
    private int walkingReportConfidenceThreshold;

    /**
     * Whether unstable/'not stable' activity updates should be reported
     */
    private boolean reportWhenUnstable;

    /**
     * The minimal interval between activities to be considered 'stable'
     */
    private long minChangeInterval;

    /**
     * The time since the last stable state after which an activity is considered stable anyway (0 to disable)
     */
    private long convergenceCap;

    /**
     * Minimal time to decide we've stopped
     */
    private long minTimeToBeStationary;

    /**
     * Whether the default activity is driving
     * <p>
     *     When set, only driving counts as fast enough for an increased movement.
     * </p>
     */
    private boolean defaultActivityIsDriving;

    /**
     * Only the stored current activity is restored; the previous and second-previous history
     * starts empty.
     */
    public ActivityChangedEventHandler(ActivityChangedCallback activityCallback, ActivityDetectionConfig activityDetectionConfig, boolean defaultActivityIsDriving, int previousUserActivity, int lastMovingActivity, int lastReportedActivity) {
        this.callback = activityCallback;
        // Must run before confidencePadding is computed below, since the padding reads the
        // thresholds set here.
        this.updateConfig(activityDetectionConfig);

        this.defaultActivityIsDriving = defaultActivityIsDriving;
        currentUserActivity = previousUserActivity;
        this.lastMovingActivity = lastMovingActivity;
        this.lastReportedActivity = lastReportedActivity;
        // With no stored moving activity, a stored moving current activity stands in for it, so it
        // is not reported again as a change.
        if (lastMovingActivity == DEFAULT_ACTIVITY && ActivityDetectionUtils.isMoving(previousUserActivity)) {
            this.lastMovingActivity  = previousUserActivity;
        }
        this.previousUserActivity = DEFAULT_ACTIVITY;
        this.secondPreviousActivity = DEFAULT_ACTIVITY;
        this.lastNotStableActivity = DEFAULT_ACTIVITY;

        // Computed once from the initial config; a later updateConfig does not change the padding.
        this.confidencePadding = getConfidencePadding();
    }

    /**
     * The user's detected activity has changed to a different one than the previous on.
     * <p>
     * Processes the received activity, also possibly reports on changes.
     * </p>
     * @param type The new detected activity type.
     * @param confidence The confidence level of the new activity.
     * @return Whether the new activity is relevant (i.e. not tilting).
     */
    @Override
    public boolean onActivityChanged(int type, int confidence) {
        // Tilting and unlisted types are dropped before the history shift, so they never push out
        // real activities.
        if (!ActivityDetectionUtils.isRelevant(type)) {
            return false;
        }

        // do some shifting
        secondPreviousActivity = previousUserActivity;
        timeOfSecondPreviousActivityChange = timeOfPreviousActivityChange;
        secondPreviousConfidence = previousConfidence;

        previousUserActivity = currentUserActivity;
        previousConfidence = currentConfidence;

        timeOfPreviousActivityChange = timeOfLastActivityChange;
        timeOfLastActivityChange = System.currentTimeMillis();

        currentUserActivity = type;
        currentConfidence = confidence;

        // Stability must be decided before checkStateChange, which branches on it.
        setStableState();

        // A changed activity is only acted on at decisive confidence, and may mark a new moving
        // activity.
        checkStateChange(decisiveConfidenceThreshold, true);

        return true;
    }

    /**
     * Handles a repeat of the current activity; it may make an unstable activity stable or, once
     * stable, report it at a lower confidence.
     */
    @Override
    public boolean onSameActivity(int type, int confidence) {
        if (!ActivityDetectionUtils.isRelevant(type)) {
            return false;
        }

        // Compared against the confidence from before this update, so it must be read before
        // currentConfidence is replaced below.
        boolean increasedConfidenceInThreshold = confidenceIncreasedInThreshold(currentConfidence, confidence);

        // Only an unstable state is re-evaluated; a stable one stays stable until the activity
        // changes.
        if (!stable) {
            currentConfidence = confidence;
            setStableState();
        }

        if (stable) {
            currentConfidence = confidence;
            // can still try to report activity change even if did not change
            if (shouldReportActivityChange(type, currentConfidence)) {
                reportActivityChange(currentUserActivity);
            }


            // Crossing into the high or decisive band, for example 60 to 80 with high 75,
            // re-checks at decisive confidence.
            if (increasedConfidenceInThreshold) {
                checkStateChange(decisiveConfidenceThreshold, false);
            }
            else if (canCompromiseConfidence(confidence)) {
                // Passes the observed confidence as the requirement, so the movement checks are
                // met by this update itself.
                checkStateChange(confidence, false);
            }
            else if (becameStationary()) {
                callback.onStationary();
            }
        }
        else {
            onUnstableActivityUpdate(type, confidence);
        }
        return true;
    }

    /**
     * Check if the user's state has changed.
     * <p>
     * Handles both the handler's state change and calling the proper callback methods.
     * Notifies on a confident activity change when the current confidence is high enough.
     * Also calls {@link #checkMovementStateChange()} if {@code checkMovementState} is {@code true} and
     * {@link #onMovingActivityChanged()} or {@link #isMovementDecreased(int)} / {@link #isMovementIncreased(int)}
     * when found applicable.
     *
     * @param currentConfidence The confidence required for a movement change.
     * @param checkMovementState Whether to check if changing to a moving activity.
     */
    protected void checkStateChange (int currentConfidence, boolean checkMovementState) {
        // Evaluated first because it clears currentlyStationary, which becameStationary below
        // relies on.
        boolean changedActivity = checkMovementState && checkMovementStateChange();

        if (stable) {
            // Uses the field, not the parameter, which carries the required threshold and shadows
            // it.
            if (this.currentConfidence >= highConfidenceThreshold) {
                callback.onConfidentActivityChange(currentUserActivity, this.currentConfidence);
            }

            // At most one branch runs per update; a decrease takes precedence over an increase.
            if (isMovementDecreased(currentConfidence)) {
                onMovementDecreased(changedActivity);
            }
            else if (isMovementIncreased(currentConfidence)) {
                onMovementIncreased(isCurrentFastEnough(currentConfidence, defaultActivityIsDriving), changedActivity);
            }
            else if (changedActivity) {
                // then just if changed
                onMovingActivityChanged();
            }
            else if (becameStationary()) {
                callback.onStationary();
            }
            else if (shouldReportActivityChange(currentUserActivity, this.currentConfidence)) {
                // for example if last change was to walking and then changed to running
                reportActivityChange(currentUserActivity);
            }
        }
        else {
            onUnstableActivityUpdate(currentUserActivity, this.currentConfidence);
        }

    }

    /**
     * Callback when the user's activity moving level increased (i.e started driving).
     * <p>
     * For example when from {@link DetectedActivity#STILL} changes to {@link DetectedActivity#IN_VEHICLE}.
     * Also notifies on moved activity change via {@link #onMovingActivityChanged()}.
     * </p>
     * @param currentActivityFastEnough Whether the current activity is fast enough to notify on.
     * @param movingActivityChanged Whether the moving activity has changed.
     */
    public void onMovementIncreased(boolean currentActivityFastEnough, boolean movingActivityChanged) {
        // With defaultActivityIsDriving only driving or biking counts, so walking after still
        // notifies nothing here.
        if (currentActivityFastEnough) {
            callback.onMovementIncreased();
        }
        if (movingActivityChanged) {
            onMovingActivityChanged();
        }
    }

    /**
     * User's movement activity has just decreased.
     * <p>
     * Notifies on the decreased movement and will also report a movement state change if applicable.
     * </p>
     * @param movingActivityChanged Whether the moving activity has changed.
     */
    public void onMovementDecreased(boolean movingActivityChanged) {
        callback.onMovementDecreased();
        if (movingActivityChanged) {
            onMovingActivityChanged();
        }
    }

    /**
     * User's movement activity has changed from one motion to a different one (driving/walking)
     * <p>
     * Reports the change if applicable and remembers the current activity as the last moving one.
     * </p>
     */
    public void onMovingActivityChanged() {
        if (shouldReportActivityChange(currentUserActivity, currentConfidence)) {
            reportActivityChange(currentUserActivity);
        }
        // Recorded even when nothing is reported, so the last moving activity always tracks the
        // newest move.
        timeOfLastMovingActivityChange = timeOfLastActivityChange;
        lastMovingActivity = currentUserActivity;
    }

    /**
     * Whether the movement state has decreased
     * <p>
     * <b>Condition</b>: change from a moving state to still, or from driving to a slower activity.
     * </p>
     *
     * @param currentConfidence The confidence required for the change.
     * @return Whether user's movement state has decreased.
     */
    public boolean isMovementDecreased(int currentConfidence) {
        // Requires the current confidence to reach the given threshold; the pattern checks read
        // the history fields.
        return this.currentConfidence >= currentConfidence && (fromMovementToStill() || fromDrivingToWalking() || fromDrivingToBiking());
    }

    /**
     * Whether the state has changed by the movement increased
     * <p>
     * <b>Condition:</b> user's activity has just changed
     * to a moving action from a still one, or from fast enough movement to faster movement.
     * </p>
     * @param currentConfidence The confidence required for the change.
     * @return Whether user's movement state has increased.
     */
    public boolean isMovementIncreased (int currentConfidence) {
        // Still-to-moving also counts through one intermediate step or from unknown, not only from
        // a direct transition.
        return this.currentConfidence >= currentConfidence && (
                fromWalkingToDriving() || fromBikingToDriving() ||
                        (
                                ActivityDetectionUtils.isMoving(currentUserActivity) && (fromStillIn1step()
                                        || fromStillIn2Steps() || fromUnknown())
                        )
        );
    }

    /**
     * Handles when an activity was detected but not stable yet
     * <p>
     * If configured, calls {@link #reportActivityChange(int)}, and notifies on a new not stable activity
     * with high confidence.
     * </p>
     * @param activity The currently detected not-stable activity
     * @param confidence The confidence of the activity.
     */
    public void onUnstableActivityUpdate(int activity, int confidence) {
        // Reports even unstable moves only when configured to.
        if (reportWhenUnstable && shouldReportActivityChange(activity, confidence)) {
            reportActivityChange(activity);
        }
        // only if have high confidence
        if (confidence >= highConfidenceThreshold && activity != DEFAULT_ACTIVITY && lastNotStableActivity != activity) {
            lastNotStableActivity = activity;
            callback.onNotStable(activity);
        }
    }

    /**
     * @param type The type to get the required confidence level for in reporting it
     * @return The required confidence level for the given activity type.
     */
    public int getRequiredConfidenceForReportingActivity(int type) {
        // Driving and walking have their own report thresholds; everything else needs decisive
        // confidence.
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return drivingConfidenceThreshold;
            case DetectedActivity.ON_FOOT:
            case DetectedActivity.WALKING:
                return walkingReportConfidenceThreshold;
            default:
                return decisiveConfidenceThreshold;
        }
    }

    /**
     * User hadn't moved for a time period, is getting marked as stationary
     * <p>
     * <b>Condition: </b> user has hopped into {@link DetectedActivity#STILL}
     * and currently not marked as {@link #currentlyStationary} yet.
     * Checks if been stationary for longer than the minimal time.
     * </p>
     * @return Whether the user has become stationary for enough.
     */
    protected boolean becameStationary() {
        // Fires only once per stationary period; checkMovementStateChange clears the flag when
        // movement resumes.
        if (currentlyStationary) {
            return false;
        }
        // Needs high-confidence still that has lasted past minTimeToBeStationary since the last
        // change; a zero change time means none yet.
        currentlyStationary = currentUserActivity == DetectedActivity.STILL
                        && currentConfidence >= highConfidenceThreshold
                        && timeOfLastActivityChange > 0
                        && System.currentTimeMillis() - timeOfLastActivityChange > minTimeToBeStationary;
        return currentlyStationary;
    }

    /**
     * Whether the user's state is considered fast enough
     * <p>
     * <b>Condition: </b><br>
     * - Is driving when {@code ignoreFastestState} is set, otherwise is moving in the understanding of
     * {@link evlaria.activity.ActivityDetectionUtils#isMoving(int)}
     * - Has at least the given confidence
     * </p>
     * @param confidence The confidence of the action
     * @param ignoreFastestState Whether only driving counts as fast enough.
     * @return Whether the current state is fast enough.
     */
    public boolean isCurrentFastEnough(int confidence, boolean ignoreFastestState) {
        return (ignoreFastestState ? ActivityDetectionUtils.isDriving(currentUserActivity) : ActivityDetectionUtils.isMoving(currentUserActivity)) && currentConfidence >= confidence;
    }

    /**
     * Whether the user has started moving two times on high confidence.
     * <p>
     * The activity needs to seem like STILL -> *Something else* -> currentActivity
     * </p>
     * <p>
     * Note, it's false if the 'previous activity' is still or unknown
     * </p>
     * @return Whether from {@link DetectedActivity#STILL} in 2 steps.
     */
    public boolean fromStillIn2Steps() {
        // Matches for example still, walking, then driving, with the still seen at high
        // confidence.
        return ActivityDetectionUtils.isMoving(previousUserActivity) && secondPreviousActivity == DetectedActivity.STILL && secondPreviousConfidence >= highConfidenceThreshold ;
    }

    /**
     * For example when: still -> walking
     * Also possible when (unknown) -> still -> walking
     */
    public boolean fromStillIn1step() {
        return previousUserActivity == DetectedActivity.STILL && previousConfidence >= highConfidenceThreshold;
    }

    /**
     * @return Whether from {@link DetectedActivity#UNKNOWN}
     */
    public boolean fromUnknown() {
        // Unknown after unknown or still counts, as does on foot, unknown, then driving.
        return previousUserActivity == DetectedActivity.UNKNOWN &&
                (secondPreviousActivity == DetectedActivity.UNKNOWN ||
                 secondPreviousActivity == DetectedActivity.STILL ||
                 ActivityDetectionUtils.isByFoot(secondPreviousActivity) && ActivityDetectionUtils.isDriving(currentUserActivity)
                );
    }

    public boolean fromBikingToDriving() {
        return previousUserActivity == DetectedActivity.ON_BICYCLE && currentUserActivity == DetectedActivity.IN_VEHICLE;
    }

    /**
     * @return Whether from walking to driving.
     */
    public boolean fromWalkingToDriving() {
        return ActivityDetectionUtils.isByFoot(previousUserActivity) && ActivityDetectionUtils.isDriving(currentUserActivity);
    }

    /**
     * Whether changed from a moving activity to a motionless state.
     * <p>
     * <b>Condition:</b> {@link DetectedActivity#STILL} after {@link ActivityDetectionUtils#isMoving(int)},
     * and with high confidence of the previous activity.
     * </p>
     * @return Whether to {@link DetectedActivity#STILL} from a moving activity.
     */
    public boolean fromMovementToStill() {
        return currentUserActivity == DetectedActivity.STILL && ActivityDetectionUtils.isMoving(previousUserActivity) && previousConfidence >= highConfidenceThreshold;
    }

    /**
     * Whether changed from a driving activity to walking or running
     * <p>
     * <b>Condition: </b> Walking/running after {@link DetectedActivity#IN_VEHICLE}|{@link DetectedActivity#ON_BICYCLE}
     * </p>
     * @return Whether now on foot from
     *   {@link DetectedActivity#IN_VEHICLE}/{@link DetectedActivity#ON_BICYCLE}
     */
    public boolean fromDrivingToWalking() {
        return ActivityDetectionUtils.isByFoot(currentUserActivity) && ActivityDetectionUtils.isDriving(previousUserActivity) && previousConfidence >= highConfidenceThreshold;
    }

    /**
     * @return Whether gone from a driving activity to {@link DetectedActivity#ON_BICYCLE}.
     */
    public boolean fromDrivingToBiking() {
        return currentUserActivity == DetectedActivity.ON_BICYCLE && ActivityDetectionUtils.isDriving(previousUserActivity) && previousConfidence >= highConfidenceThreshold;
    }

    /**
     * Whether the given activity hasn't been already reported.
     * <p>
     * Method checks: <br>
     * - If it's not identical with {@link #lastReportedActivity}. <br>
     * - If there is no last moving activity or the activity has a different server category than it.
     * </p>
     * @param activity The activity to check
     * @return Whether the received given activity wasn't reported yet
     */
    public boolean activityNotReportedYet(int activity) {
        // Compares server categories, so walking after on foot, both mapped to 2, is not reported
        // again.
        return lastReportedActivity != activity && (lastMovingActivity == DEFAULT_ACTIVITY || toServerActivityType(activity) != toServerActivityType(lastMovingActivity));
    }

    /**
     * Whether the received confidence level is in a threshold differing than the previous confidence level's threshold
     * @param previousConfidenceLevel The confidence of the previous activity
     * @param confidence The confidence of the current activity
     * @return Whether the received confidence increased in a threshold
     */
    public boolean confidenceIncreasedInThreshold(int previousConfidenceLevel, int confidence) {
        // Only a rise across the high or decisive boundary counts; rising within one band does
        // not.
        return confidence > previousConfidenceLevel && (
            (confidence >= highConfidenceThreshold && previousConfidenceLevel < highConfidenceThreshold) ||
            (confidence >= decisiveConfidenceThreshold && previousConfidenceLevel < decisiveConfidenceThreshold)
        );
    }

    /**
     * Whether we can accept and compromise a candidate state as a real workable confidence level.
     * <p>
     * Two rules: <br>
     * The current result has the decisive confidence level (then always true). <br>
     * Above the high confidence level plus padding the result has to be repeated minimum 3 times.
     * </p>
     * @param confidence The confidence to check
     * @return Whether to check the state change with this confidence
     */
    public boolean canCompromiseConfidence(int confidence) {
        // if so, no question
        if (confidence >= decisiveConfidenceThreshold) {
            return true;
        }

        // not enough for compromiseable, reset and fail
        if (confidence < highConfidenceThreshold + confidencePadding) {
            // Any weaker update breaks the streak; with high 75 and decisive 95 the padding is 10,
            // so below 85 resets.
            sequentialHighConfidenceCount = 0;
            return false;
        }

        // The third update in a row at or above high plus padding passes, and each later one too
        // until the streak breaks.
        sequentialHighConfidenceCount++;
        if (sequentialHighConfidenceCount >= minSequentialActivitiesThreshold) {
            return true;
        }
        return false;
    }

    /**
     * Stable needs a listed activity with either high confidence and at least minChangeInterval
     * since the change before last, or convergenceCap elapsed since the last stable state.
     */
    protected void setStableState() {
        stable = false;

        // enough confidence and time has passed since the activity before last, or the convergence cap has passed
        if (isValidForStability(currentUserActivity) && 
            (
                (currentConfidence >= highConfidenceThreshold &&
                 minChangeInterval <= timeOfLastActivityChange - timeOfSecondPreviousActivityChange) ||
                 (convergenceCap > 0 && convergenceCap <= timeOfLastActivityChange - timeOfLastStableState)
            )
        ) { 
            stable = true;
            // Becoming stable lets the next unstable activity be announced again, even one
            // announced before.
            lastNotStableActivity = DEFAULT_ACTIVITY;
            timeOfLastStableState = timeOfLastActivityChange;
        }
    }

    /**
     * Whether the received given activity should be reported.
     * @param type The activity type to check report for.
     * @param confidence The confidence level of the activity
     * @return Whether yet to be reported
     */
    public boolean shouldReportActivityChange(int type, int confidence) {
        return shouldReportActivityChange (type, confidence, getRequiredConfidenceForReportingActivity(type));
    }

    /**
     * Verifies if the given data makes a legit report
     * @param type The type of the activity to report
     * @param confidence The activity's confidence level
     * @param decisiveConfidence The confidence threshold required for reporting.
     * @return Whether should report the activity
     */
    public boolean shouldReportActivityChange(int type, int confidence, int decisiveConfidence) {
        // Only moving activities are ever reported, and never one already covered by the last
        // report or moving category.
        return confidence >= decisiveConfidence && ActivityDetectionUtils.isMoving(type) && activityNotReportedYet (type);
    }

    /**
     * Checks whether the current activity is a moving activity different from the last moving one,
     * clearing the stationary state when not still.
     * @return Whether the user's moving activity has changed
     */
    public boolean checkMovementStateChange() {
        // Any move ends the stationary period; only still keeps it.
        if (ActivityDetectionUtils.isMoving(currentUserActivity)) {
            currentlyStationary = false;
            // if different
            if (currentUserActivity != lastMovingActivity) {
                return true;
            }
        }
        else if (currentUserActivity != DetectedActivity.STILL) {
            currentlyStationary = false;
        }
        return false;
    }

    /**
     * Records the report so activityNotReportedYet suppresses repeats.
     */
    public void reportActivityChange (int newType) {
        callback.onMovingActivityChanged(newType);
        lastReportedActivity = newType;
    }

    private int toServerActivityType (int type) {
        return ActivityDetectionUtils.getServerMappedActivityType(type);
    }

    // equal to last activity
    public int getCurrentUserActivity() {
        return currentUserActivity;
    }

    // most recent moving activity (walking, driving etc...)
    public int getLastMovingActivity() {
        return lastMovingActivity;
    }

    // previous detected activity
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

    public int getCurrentConfidenceLevel () {
        return currentConfidence;
    }

    public boolean isStable() {
        return stable;
    }

    public boolean isCurrentlyStationary () {
        return currentlyStationary;
    }

    public int getLastReportedActivity() { return lastReportedActivity; }

    /**
     * Reset the activity state to initial state entirely
     */
    public void clearState () {
        // Unlike the constructor, also forgets the last moving and last reported activities.
        lastMovingActivity = DEFAULT_ACTIVITY;
        currentUserActivity = DEFAULT_ACTIVITY;
        previousUserActivity = DEFAULT_ACTIVITY;
        secondPreviousActivity = DEFAULT_ACTIVITY;
        lastReportedActivity = DEFAULT_ACTIVITY;
        lastNotStableActivity = DEFAULT_ACTIVITY;

        timeOfLastActivityChange = 0;
        timeOfLastMovingActivityChange = 0;
        timeOfPreviousActivityChange = 0;
        timeOfSecondPreviousActivityChange = 0;

        currentConfidence = 0;
        previousConfidence = 0;
        secondPreviousConfidence = 0;

        currentlyStationary = false;
        sequentialHighConfidenceCount = 0;
        stable = false;
    }

    public void setConvergenceTimeCap (long newCap) {
        convergenceCap = newCap;
    }

    public void setMinTimeBetweenActivitiesForStability(long minTimeBetweenActivitiesForStability) {
        this.minChangeInterval = minTimeBetweenActivitiesForStability;
    }

    public void setMinTimeToBeStationary(long minTimeToBeStationary) {
        this.minTimeToBeStationary = minTimeToBeStationary;
    }
    /**
     * Amount of sequential high confidence activities needed to compromise on the confidence
     * in {@link #canCompromiseConfidence(int)}.
     * @return the minimum sequential activities threshold.
     */
    public int getMinSequentialActivitiesThreshold () {
        return minSequentialActivitiesThreshold;
    }

    public int getSequentialHighConfidenceActivityCount () {
        return sequentialHighConfidenceCount;
    }

    /**
     * @return Half the distance between the high and decisive confidence levels.
     */
    public int getConfidencePadding () {
        // Integer division; with high 75 and decisive 90 this gives 7.
        return (decisiveConfidenceThreshold - highConfidenceThreshold) / 2;
    }

    /**
     * @return Whether the activity is a candidate to be considered stable.
     */
    public static boolean isValidForStability(int activityType) {
        // Unknown and tilting can never become stable.
        switch (activityType) {
            // filter the '5'-tilting
            case DetectedActivity.STILL:
            case DetectedActivity.ON_FOOT:
            case DetectedActivity.WALKING:
            case DetectedActivity.RUNNING:
            case DetectedActivity.IN_VEHICLE:
            case DetectedActivity.ON_BICYCLE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Updates this class configuration relevant values.
     * 
     * @param activityDetectionConfig The config class holding the values to update from
     */
    public void updateConfig(ActivityDetectionConfig activityDetectionConfig) {
        // Does not recompute confidencePadding, which keeps the constructor value.
        this.highConfidenceThreshold = activityDetectionConfig.highConfidenceThreshold;
        this.decisiveConfidenceThreshold = activityDetectionConfig.decisiveConfidenceThreshold;
        this.drivingConfidenceThreshold = activityDetectionConfig.drivingConfidenceThreshold;
        this.walkingReportConfidenceThreshold = activityDetectionConfig.walkingReportConfidenceThreshold;
        this.reportWhenUnstable = activityDetectionConfig.reportWhenUnstable;
        this.minChangeInterval = activityDetectionConfig.minChangeInterval;
        this.convergenceCap = activityDetectionConfig.convergenceCap;
        this.minTimeToBeStationary = activityDetectionConfig.minTimeToBeStationary;
    }
}
