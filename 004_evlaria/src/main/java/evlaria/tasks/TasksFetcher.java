/*
 * Keeps the task list in step with the server. getTasks answers from a fresh fetch, from
 * persistent storage on the first call, or from TasksCache. refreshTasks fetches either through an
 * AsyncTask or, when RequestQueueService has pending calls, through the request queue. Three
 * timestamps gate fetching: a request counts as pending while lastRequestTime is newer than
 * lastFetchTime and under 30 s old, and a new refresh needs the last stored fetch to be over 15 s
 * old. Each stored response goes through storage cleanup, allow-list filtering and status-change
 * checks that raise TaskEventListener events.
 */
package evlaria.tasks;

import android.os.AsyncTask;
import android.util.Log;

import evlaria.connection.http.api.TasksApi;
import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.connection.services.RequestQueueService;
import evlaria.logging.DriverSDKLogger;
import evlaria.models.tasks.Task;
import evlaria.models.tasks.Waypoint;
import evlaria.providers.ConfigProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class TasksFetcher implements TasksProvider {

    private final ConfigProvider configProvider;

    private final TasksStorageProvider tasksStorageProvider;
    private final TasksCache tasksCache;
    private final TasksApi tasksApi;
    private final TaskEventListener taskEventListener;
    /**
     * Time the last successful response was stored, or 0 before that. It is returned with every
     * task list and checked against the 15 s staleness window.
     */
    private long lastFetchTime;
    /**
     * Time the last fetch request was sent. It is reset to 0 when the server answers without
     * success, which makes isNeverFetched true again.
     */
    private long lastRequestTime;
    /**
     * Set at the end of storeFetchedTasks. While it is 0, returnTasks reads from storage instead
     * of the cache.
     */
    private long lastResponseTime;

    TasksFetcher(@NotNull ConfigProvider configProvider,
                 @NotNull TasksCache tasksCache,
                 @NotNull TasksStorageProvider tasksStorageProvider,
                 @NotNull TasksApi tasksApi,
                 @NotNull TaskEventListener taskEventListener) {
        this.configProvider = configProvider;
        this.tasksApi = tasksApi;
        this.tasksCache = tasksCache;
        this.tasksStorageProvider = tasksStorageProvider;
        this.taskEventListener = taskEventListener;
    }

    @Override
    public void getTasks(@NotNull final GetTasksResultCallback callback) {
        // On success the caller gets the server's unfiltered task list. On any refresh failure it
        // falls back to storage or the cache.
        if (shouldFetchFromServer()) {
            refreshTasks(new RefreshTasksResultCallback() {

                @Override
                public void onRefreshTasksSuccess(OpenTasksResult openTasksResult) {
                    callback.onTasksResult(openTasksResult.getTasks(), lastFetchTime);
                }

                @Override
                public void onRefreshTasksFailure(int reason) {
                    returnTasks(callback);
                }
            });
        } else {
            returnTasks(callback);
        }
    }

    private void returnTasks(GetTasksResultCallback callback) {
        if (isFirstFetch()) {
            // Every stored task is passed to the callback, but only the tasks the configuration
            // allows are put into the cache.
            List<Task> tasks = loadTasksFromStorage();
            for (Task task : tasks) {
                boolean allowed = configProvider.getConfiguration().isAllowed(task);
                if (allowed) {
                    tasksCache.addTask(task);
                }
            }
            callback.onTasksResult(tasks, lastFetchTime);
        } else {
            List<Task> tasks = tasksCache.getTasks();
            callback.onTasksResult(tasks, lastFetchTime);
        }
    }

    /**
     * True only when polling is allowed and either timestamp is still 0. Because isForceRefresh
     * returns false, a fetch that has once been stored is not started again from here.
     */
    boolean shouldFetchFromServer() {
        if (!allowedPollingTasks()) {
            return false;
        }
        if (isNeverFetched()) {
            return true;
        }
        return isForceRefresh();
    }

    private boolean isForceRefresh() {
        return false;
    }

    boolean isFirstFetch() {
        return lastResponseTime == 0;
    }

    @Override
    public void refreshTasks(@NotNull RefreshTasksResultCallback callback) {
        // Failure code 2 means the last stored fetch is under 15 s old. For example, a fetch
        // stored at 100000 ms and a call at 110000 ms give 10000, which is not over 15000, so the
        // call fails.
        if (!isLastFetchStale()) {
            DriverSDKLogger.onAction(73, "too many attempts, last request sent " + lastRequestTime / 1000 + " seconds ago");
            callback.onRefreshTasksFailure(2);
            return;
        }
        // Failure code 3 means an earlier request is still awaited. Code 1 comes later from the
        // refresh callback when no result arrives.
        if (isRequestPending()) {
            DriverSDKLogger.onAction(73, "still waiting for response, last request sent " + lastRequestTime / 1000 + " seconds ago");
            callback.onRefreshTasksFailure(3);
            return;
        }
        OpenTasksResultCallback refreshTasksCallback = createRefreshCallback(callback);
        fetchTasks(refreshTasksCallback);
    }

    OpenTasksResultCallback createRefreshCallback(final RefreshTasksResultCallback callback) {
        return new OpenTasksResultCallback() {

            @Override
            public void onResult(@Nullable OpenTasksResult result) {
                // A null result covers a missing response, a failed queued call and an
                // unsuccessful server answer alike.
                if (result == null) {
                    DriverSDKLogger.onAction(73, "no result");
                    callback.onRefreshTasksFailure(1);
                    return;
                }
                DriverSDKLogger.onAction(73, "got " + result.getTasks().size() + " tasks");
                // Storing runs before the success callback, so the cache and timestamps are
                // current when the caller reacts.
                storeFetchedTasks(result);
                callback.onRefreshTasksSuccess(result);
            }
        };
    }

    /**
     * if polling is allowed then fetch of tasks will be executed
     *
     * @return true by default
     */
    @Override
    public boolean allowedPollingTasks() {
        // Both gates apply: a request sent after the last stored fetch and under 30 s old blocks
        // polling, and so does a fetch stored in the last 15 s. With all timestamps at 0 this
        // returns true.
        return !isRequestPending() && isLastFetchStale();
    }

    private boolean isNeverFetched() {
        return lastRequestTime == 0 || lastFetchTime == 0;
    }

    boolean isLastFetchStale() {
        return System.currentTimeMillis() - lastFetchTime > 15000L;
    }

    boolean isRequestPending() {
        // For example, a request is sent at time t with no response yet: at t+20 s it is pending,
        // and at t+31 s it is not. An unanswered request therefore stops blocking after 30 s.
        return isResponseBehindRequest() && isRecentRequest();
    }

    private boolean isRecentRequest() {
        return System.currentTimeMillis() - lastRequestTime < 30000L;
    }

    private boolean isResponseBehindRequest() {
        return lastRequestTime > lastFetchTime;
    }

    void setLastFetchTime(long time) {
        lastFetchTime = time;
    }

    void setLastRequestTime(long time) {
        lastRequestTime = time;
    }

    private void storeFetchedTasks(@NotNull OpenTasksResult result) {
        long responseTime = System.currentTimeMillis();
        // Stamping this first ends the pending state, because lastFetchTime is now at least
        // lastRequestTime.
        setLastFetchTime(responseTime);

        List<Task> tasks = result.getTasks();
        // This must run before filterTasks. It reads the stored ids before filterTasks persists
        // the response, so tasks absent from storage are still marked new, and ids stored but
        // missing from the response are deleted.
        removeStaleTasks(tasks);
        List<Task> allowedTasks = filterTasks(tasks);
        // Only the filtered list reaches the cache. filterTasks has already completed or removed
        // the disallowed tasks in storage.
        tasksCache.intersect(allowedTasks);
        tasksCache.updateTasks(allowedTasks);
        // Stamped last, once the cache holds the response, so later getTasks calls read from the
        // cache instead of storage.
        lastResponseTime = responseTime;
    }

    interface TaskFetchListener {

        void onRequestSent(long time);

        void onResponse(JSONObject obj);
    }

    /**
     * Runs tasksApi.getTasks on the AsyncTask worker thread, then hands the JSON, possibly null,
     * to the listener from onPostExecute on the main thread.
     */
    static class FetchTasksAsyncTask extends AsyncTask<Void, Void, JSONObject> {

        TasksApi tasksApi;
        TaskFetchListener listener;

        FetchTasksAsyncTask(TasksApi tasksApi, TaskFetchListener listener) {
            this.tasksApi = tasksApi;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the fetch, so the request counts as pending at once.
            listener.onRequestSent(System.currentTimeMillis());
        }

        protected JSONObject fetchInBackground(Void... params) {
            return tasksApi.getTasks();
        }

        protected void deliverResult(JSONObject result) {
            listener.onResponse(result);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return fetchInBackground(params);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            deliverResult(result);
        }
    }

    interface OpenTasksResultCallback {
        void onResult(OpenTasksResult openTasksResult);
    }

    /**
     * Binds the task's listener to this fetcher: the send time goes into lastRequestTime, and the
     * response is parsed before it reaches the callback.
     */
    FetchTasksAsyncTask createFetchTask(final OpenTasksResultCallback callback) {
        return new FetchTasksAsyncTask(tasksApi,
                new TaskFetchListener() {
                    @Override
                    public void onRequestSent(long time) {
                        setLastRequestTime(time);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onResult(parseOpenTasksResult(response));
                    }
                });
    }

    private void fetchTasks(final OpenTasksResultCallback callback) {
        // The direct AsyncTask path is used only when the request queue has no pending calls.
        // Otherwise the fetch joins the queue behind them.
        if (isQueueEmpty()) {
            DriverSDKLogger.onAction(73, "fetching now");
            FetchTasksAsyncTask fetchTasksAsyncTask = createFetchTask(callback);
            fetchTasksAsyncTask.execute();
            return ;
        }
        DriverSDKLogger.onAction(73, "added to queue");
        // Stamped here because this path has no onPreExecute to do it.
        setLastRequestTime(System.currentTimeMillis());
        tasksApi.getTasksByQueue(new HttpResponseCallback() {
            @Override
            public void onReceive(WrappedResponse response) {
                // A queued fetch that fails calls back with no result, so the caller sees a failure.
                if (response.success()) {
                    JSONObject result = response.getJsonContent();
                    callback.onResult(parseOpenTasksResult(result));
                } else {
                    callback.onResult(null);
                }
            }
        });
    }

    private boolean isQueueEmpty() {
        return !RequestQueueService.hasPendingCalls();
    }

    private boolean hasPendingCallsFor(long taskId) {
        return RequestQueueService.hasPendingCalls(taskId);
    }

    OpenTasksResult parseOpenTasksResult(JSONObject result) {
        // Returns null for a null response or for one that OpenTasksResult does not mark as
        // successful. Only the latter case clears lastRequestTime, so that request stops counting
        // as pending and isNeverFetched becomes true.
        if (result == null) {
            return null;
        }
        OpenTasksResult openTasksResult = new OpenTasksResult(result);
        if (openTasksResult.isSuccess()) {
            return openTasksResult;
        }
        DriverSDKLogger.onAction(73, "null result from remote");
        setLastRequestTime(0);
        return null;
    }

    private void removeStaleTasks(List<Task> tasksResponse) {
        // With no storage, the immutable empty map is used. markNewTasks never removes from it
        // because containsKey is always false, so every task is marked new and nothing is deleted.
        Map<Long, Integer> taskIds = Collections.emptyMap();
        if (tasksStorageProvider.getTasksStorage() != null) {
            taskIds = tasksStorageProvider.getTasksStorage().getExistingTaskIds();
        }

        Map<Long, Integer> taskIdsToRemove = markNewTasks(taskIds, tasksResponse);
        if (!taskIdsToRemove.isEmpty()) {
            ArrayList<Long> staleTaskIds = new ArrayList<>(taskIdsToRemove.keySet());
            if (tasksStorageProvider.getTasksStorage() != null) {
                tasksStorageProvider.getTasksStorage().removeTasks(staleTaskIds);
            }
        }
    }

    private List<Task> loadTasksFromStorage() {
        if (tasksStorageProvider.getTasksStorage() != null) {
            return tasksStorageProvider.getTasksStorage().getTasks();
        }
        // With no storage, it logs and returns an empty list, so a first getTasks hands the caller
        // no tasks.
        Log.e("TaskFetcher", "getTasksFromDB: DB is null");
        return Collections.emptyList();
    }

    /**
     * marks new added tasks with "is_new" , and removes already scanned tasks from the list
     *
     * @param tasksMap    existing tasks, includes taskId and scanned state
     * @param tasksRemote new tasks to save
     * @return a list with all the tasks that are exist in DB but not in the new list.
     */
    private Map<Long, Integer> markNewTasks(@NotNull Map<Long, Integer> tasksMap, @NotNull List<Task> tasksRemote) {
        // The passed map is changed in place. For example, stored ids {1, 2, 3} and remote tasks 2
        // and 4 mark task 4 as new and return {1, 3}.
        for (Task task : tasksRemote) {
            if (!tasksMap.containsKey(task.getId())) {
                task.setIsNew(true);
            } else {
                tasksMap.remove(task.getId());
            }
        }
        return tasksMap;
    }

    private List<Task> filterTasks(List<Task> tasks) {
        if (tasks.isEmpty()) {
            return Collections.emptyList();
        }

        List<Task> result = new ArrayList<>(tasks.size());

        // Each task takes one of three routes. Disallowed tasks are completed or removed from
        // storage and dropped. Tasks with queued calls keep their cached copy. All others are
        // persisted, checked for a status change and kept.
        for (Task task : tasks) {
            if (!configProvider.getConfiguration().isAllowed(task)) {
                completeOrRemoveTask(task);
                continue;
            }
            if (hasPendingCallsFor(task.getId())) {
                refreshTaskFromQueue(task.getId());
                // The cached copy is used instead of the server copy, so queued local changes are
                // not replaced. If nothing is cached, the task is left out until the queue refresh
                // delivers it.
                Task fullTask = tasksCache.getTaskById(task.getId());
                if (fullTask != null) {
                    result.add(fullTask);
                }
                continue;
            }
            saveTask(task);
            result.add(task);
        }

        return result;
    }

    private void refreshTaskFromQueue(final long taskId) {
        Log.v("TaskFetcher", "Task " + taskId + " has pending calls");
        // On success the task goes through onTaskAdded if it is not cached, and through
        // onTaskUpdated otherwise. A failed response is ignored.
        tasksApi.getTaskByQueue(taskId, new HttpResponseCallback() {
            @Override
            public void onReceive(WrappedResponse response) {
                if (response.success()) {
                    if (tasksCache.getTaskById(taskId) == null) {
                        onTaskAdded(Task.parseTaskResponse(response.getJsonContent()));
                    } else {
                        onTaskUpdated(Task.parseTaskResponse(response.getJsonContent()));
                    }
                }
            }
        });
    }

    private void completeOrRemoveTask(Task task) {
        // A done task is completed with the current time, and any other disallowed task is
        // deleted. With no storage, nothing happens.
        if (task.isDone() && tasksStorageProvider.getTasksStorage() != null) {
            tasksStorageProvider.getTasksStorage().completeTask(task.getId(), System.currentTimeMillis());
        } else if (tasksStorageProvider.getTasksStorage() != null) {
            tasksStorageProvider.getTasksStorage().removeTaskById(task.getId());
        }
    }

    private boolean shouldAddTask(Task task) {

        if (!configProvider.getConfiguration().isAllowed(task)) {
            completeOrRemoveTask(task);
            return false;
        }

        // Cluster tasks are accepted without being persisted or checked against the queue.
        if (task.isCluster()) {
            return true;
        }

        // A task with queued calls is refreshed from the queue and rejected for now; that refresh
        // calls back into onTaskAdded or onTaskUpdated.
        if (hasPendingCallsFor(task.getId())) {
            refreshTaskFromQueue(task.getId());
            return false;
        }

        persistTask(task);

        return true;
    }

    private void saveTask(Task task) {
        persistTask(task);
        updateTaskState(task);
    }

    private void persistTask(Task task) {
        // Add versus update is decided by the cache, not by storage, so a task missing from the
        // cache is added even if storage already has it.
        if (tasksStorageProvider.getTasksStorage() != null && tasksCache.getTaskById(task.getId()) == null) {
            tasksStorageProvider.getTasksStorage().addTask(task);
        } else if (tasksStorageProvider.getTasksStorage() != null) {
            tasksStorageProvider.getTasksStorage().updateTask(task);
        }
    }

    @Override
    public void onTaskAdded(Task task) {
        if (!shouldAddTask(task)) {
            return;
        }
        // The cache write comes before the listener and status events, so their handlers find the
        // task cached.
        tasksCache.addTask(task);
        applyScanAny(task);
        taskEventListener.onTaskAdded(task);
        notifyTaskStatus(task);
    }

    @Override
    public void onTaskUpdated(Task task) {
        if (!shouldAddTask(task)) {
            return;
        }
        // Runs before the cache write, so handleTaskUpdate and markWayPointsArrived still compare
        // against the earlier cached status and waypoints.
        handleTaskUpdate(task);
        tasksCache.addTask(task);
    }

    @Override
    public void clear() {
        // Only the in-memory cache is cleared; storage and the fetch timestamps are untouched.
        tasksCache.clear();
    }

    @Override
    public void removeTask(long taskId) {
        // Removes the task from the cache only; storage keeps it.
        tasksCache.removeTaskById(taskId);
        taskEventListener.onTaskRemoved(taskId);
    }

    void updateTaskState(Task task) {
        applyScanAny(task);
        Task cachedTask = tasksCache.getTaskById(task.getId());
        // A task already cached with the same status is not cached again and raises no status
        // event.
        if (cachedTask == null || cachedTask.getStatus() != task.getStatus()) {
            tasksCache.addTask(task);
            if (cachedTask == null) {
                cachedTask = tasksCache.getTaskById(task.getId());
                // If the cache still holds no entry after addTask, no status event is sent.
                if (cachedTask == null) {
                    return;
                }
            }
            notifyTaskStatus(cachedTask);
        }
    }

    private void handleTaskUpdate(Task newTask) {

        Task existingTask = tasksCache.getTaskById(newTask.getId());

        if (existingTask == null) {
            // Not cached yet, so there is no earlier status to compare with.
            return;
        }

        applyScanAny(newTask);

        // An unchanged status sends no event, although scan-any has already been applied to the
        // new copy.
        if (existingTask.getStatus() == newTask.getStatus()) {
            return;
        }
        notifyTaskStatus(newTask);
    }

    private void notifyTaskStatus(Task newTask) {
        // A started task that is not yet checked in becomes active and fires onTaskStarted. A
        // checked-in task has its waypoint arrivals checked. Any other status sends nothing.
        if (newTask.isStarted() && !newTask.isCheckedIn()) {
            startTask(newTask);
        } else if (newTask.isCheckedIn()) {
            markWayPointsArrived(newTask);
        }
    }

    private void startTask(Task newTask) {
        newTask.setActive(true);
        taskEventListener.onTaskStarted(newTask);
    }

    /**
     * "scan any" scans the task when checked-in without scanning any code
     */
    private void applyScanAny(final Task task) {
        boolean isAllowed = configProvider.getConfiguration().allowScanAny();
        if (isAllowed && task.isCheckedIn()) {
            task.scanAny();
        }
    }

    private void markWayPointsArrived(Task newTask) {
        newTask.setActive(true);
        List<Waypoint> wayPoints = newTask.getWayPoints();
        Task cachedTask = tasksCache.getTaskById(newTask.getId());
        for (Waypoint firebaseWayPoint : wayPoints) {
            // Looks up in the cached copy, which holds the earlier statuses until the update is cached.
            Waypoint cachedWayPoint = cachedTask == null ? null : cachedTask.getWayPointById(firebaseWayPoint.getId());
            // The first waypoint with no cached match, or a missing cached task, ends the loop, so
            // later waypoints in the list get no arrival event.
            if (cachedWayPoint == null) {
                return;
            }
            // For example, a waypoint whose new copy is checked in and whose cached copy has a
            // different status fires onWayPointArrived once here.
            if (firebaseWayPoint.isCheckedIn() && cachedWayPoint.getStatus() != firebaseWayPoint.getStatus()) {
                taskEventListener.onWayPointArrived(firebaseWayPoint);
            }
        }
    }
}
