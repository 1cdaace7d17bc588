package evlaria.activity;

/**
 * Listener for important changes in user's activity
 *
 * <p>
 * This is the callback interface that is used by {@link ActivityChangedEventHandler} when it detects a change of 
 * activity and so the user will be notified on important *changes* or persisting movement or stillness
 * </p>
 */
public interface ActivityChangedCallback {
    /**
     * The user's activity has changed to a different moving activity. Such activities are walking, biking, driving.
     * @param newActivity The new moving activity.
     */
    void onMovingActivityChanged(int newActivity);

    /**
     * The user's activity has changed with high confidence.
     * @param currentActivity The current activity.
     * @param confidence The current confidence level of the activity changes.
     */
    void onConfidentActivityChange(int currentActivity, int confidence);

    /**
     * The user's movement level has increased (e.g. from stationary to moving).
     */
    void onMovementIncreased();

    /**
     * The user's movement level has decreased (e.g. from moving to stationary).
     */
    void onMovementDecreased();

    /**
     * The user's activity status is not stable yet.
     * @param currentActivity The currently detected activity.
     */
    void onNotStable(int currentActivity);

    /**
     * The user has become stationary.
     */
    void onStationary();
}
