package evlaria.connection.http.api;

import androidx.annotation.NonNull;

import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.models.WrappedResponse;

import java.util.Collection;

/**
 * The driver's tasks on the server.
 */
public interface TasksApi {
    /** The open tasks, now (on a worker thread). */
    @NonNull
    WrappedResponse getTasks();

    /** The open tasks, through the request queue. */
    void getTasksByQueue(@NonNull HttpResponseCallback callback);

    void getTaskByQueue(long taskId, @NonNull HttpResponseCallback callback);

    void batchGetTasks(@NonNull Collection<Long> taskIds, @NonNull HttpResponseCallback callback);

    @NonNull
    WrappedResponse fetchTask(long taskId);

    @NonNull
    WrappedResponse getFutureTasks();

    void massStart(@NonNull long[] taskIds);

    void updatePricing(long taskId, double totalPrice, double deliveryPrice, double leftToBePaid);
}
