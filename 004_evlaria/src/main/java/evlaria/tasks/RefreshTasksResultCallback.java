package evlaria.tasks;

import androidx.annotation.NonNull;

/**
 * Result of refresh tasks
 */
public interface RefreshTasksResultCallback {
    /**
     * Network call returned success but there is not any result
     */
    int ERROR_CODE_NO_RESULT = 1;
    /**
     * Last request to fetch tasks is to close and still working
     */
    int ERROR_CODE_TOO_MANY_ATTEMPTS = 2;
    /**
     * Another request for getting tasks is already being made
     */
    int ERROR_CODE_PENDING_REQUEST = 3;

    /**
     * This callback will call when tasks refreshed successfully and this will only called on
     * success {@link evlaria.models.GetTasksSuccessResponse} response
     * @param result refreshed open tasks
     */
    void onRefreshTasksSuccess(@NonNull final OpenTasksResult result);

    /**
     * Callback for failure response when getting tasks
     * @param errorCode one of the ERROR_CODE_* constants
     */
    void onRefreshTasksFailure(final int errorCode);
}
