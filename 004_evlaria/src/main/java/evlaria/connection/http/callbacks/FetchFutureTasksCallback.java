package evlaria.connection.http.callbacks;

import androidx.annotation.NonNull;

import java.util.List;

import evlaria.models.tasks.Task;

/**
 * The driver's future tasks (those not yet due).
 */
public interface FetchFutureTasksCallback {
    void onFetchFutureTasksSuccess(@NonNull List<Task> tasks);

    void onFetchFutureTasksFailedError(int errorCode, @NonNull String reason);
}
