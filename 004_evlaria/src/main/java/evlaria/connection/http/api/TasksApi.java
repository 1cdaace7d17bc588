/*
 * Declares the driver's task calls in two styles: methods returning WrappedResponse run on the
 * calling thread and hand back the raw answer, while the ByQueue and batch variants deliver their
 * answer to an HttpResponseCallback later. The void action methods give the caller no answer to
 * check.
 */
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

    /**
     * Fetches several tasks in one call, with one callback for the whole set.
     */
    void batchGetTasks(@NonNull Collection<Long> taskIds, @NonNull HttpResponseCallback callback);

    @NonNull
    WrappedResponse fetchTask(long taskId);

    @NonNull
    WrappedResponse getFutureTasks();

    /**
     * Starts every task in the array in one call.
     */
    void massStart(@NonNull long[] taskIds);

    void updatePricing(long taskId, double totalPrice, double deliveryPrice, double leftToBePaid);

    // task actions (the answer's "rc" tells why the server refused)

    @androidx.annotation.WorkerThread
    WrappedResponse acceptTask(long taskId);

    void startTask(long taskId, int activationType);

    /**
     * reasonId selects the cancel reason; reason and otherText may be null.
     */
    @androidx.annotation.WorkerThread
    WrappedResponse cancelTask(long taskId, long reasonId, @androidx.annotation.Nullable String reason,
                               @androidx.annotation.Nullable String otherText);

    void rejectTask(long taskId);

    /**
     * A separate call from rejectTask, with the same single task id.
     */
    void declineTask(long taskId);

    /**
     * Takes the task as a raw Gson object, sent as built by the caller.
     */
    @androidx.annotation.WorkerThread
    WrappedResponse createTask(@NonNull com.google.gson.JsonObject task);

    @androidx.annotation.WorkerThread
    WrappedResponse createGroupTask(@NonNull com.google.gson.JsonObject groupTask);

    @androidx.annotation.WorkerThread
    WrappedResponse unGroupTask(long groupTaskId);

    @androidx.annotation.WorkerThread
    WrappedResponse updateTaskExtras(long taskId, @NonNull org.json.JSONObject extras);

    @androidx.annotation.WorkerThread
    WrappedResponse finishTask(long taskId);
}
