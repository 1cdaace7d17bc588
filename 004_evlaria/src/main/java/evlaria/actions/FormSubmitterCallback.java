package evlaria.actions;

import androidx.annotation.NonNull;

/**
 * Follows a form submission: one progress step per submitted field, then done, or the error that
 * stopped it before anything was sent.
 */
public interface FormSubmitterCallback {
    enum Error {
        TASK_NOT_FOUND,
        WAYPOINT_NOT_FOUND,
        INVALID_TASK_STATE,
        WAYPOINT_NOT_ARRIVED
    }

    void onProgress(int completedSteps, int totalSteps);

    void onFormSubmitted();

    void onError(@NonNull Error error);
}
