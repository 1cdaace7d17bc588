/*
 * Carries out a driver's start, arrive and leave actions on tasks held in the shared TasksCache.
 * Each action checks the cached Task's state in a fixed order, changes the Task, and then mirrors
 * the change to the optional TasksStorage and to TasksApi. Each action reports to its callback
 * once: a failure code from the first check that fails, or a success call. Reads, refreshes,
 * polling, removal and clearing go to a TasksFetcher built from the same cache, storage provider,
 * API and listener, so both sides see one set of tasks. updateTaskIfItWasChanged applies remote
 * JSON changes and turns status changes into TaskEventListener events.
 */
package evlaria.tasks;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;

import evlaria.configuration.ConfigurationProvider;
import evlaria.connection.http.api.TasksApi;
import evlaria.logging.DriverSDKLogger;
import evlaria.models.Merchant;
import evlaria.models.configuration.Configuration;
import evlaria.models.tasks.Task;
import evlaria.models.tasks.UpdateTaskListener;
import evlaria.models.tasks.Waypoint;
import evlaria.storage.kvs.KeyValueStorage;
import evlaria.util.BringgWifiUtil;
import evlaria.util.LocationUtil;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class TasksManager implements TaskUpdaterWithTriggers, TasksProvider {
    private final Context context;
    private final KeyValueStorage keyValueStorage;
    private final TasksCache tasksCache;
    private final TasksStorageProvider tasksStorageProvider;
    private final TasksApi tasksApi;
    private final ConfigurationProvider configurationProvider;
    private final TaskEventListener taskEventListener;
    /**
     * Unlike the other fields, this is package-private and not final, so code in the same package
     * can replace it. Every delegated read-side call uses whatever it holds at the time.
     */
    TasksProvider tasksFetcher;

    public TasksManager(@NotNull Context context, @NotNull KeyValueStorage keyStorage,
            @NotNull TasksStorageProvider tasksStorageProvider, @NotNull TasksApi tasksApi,
            @NotNull TasksCache tasksCache, @NotNull TaskEventListener taskEventListener,
            @NotNull ConfigurationProvider configurationProvider) {
        this.context = context;
        keyValueStorage = keyStorage;
        this.tasksStorageProvider = tasksStorageProvider;
        this.tasksApi = tasksApi;
        this.tasksCache = tasksCache;
        this.configurationProvider = configurationProvider;
        this.taskEventListener = taskEventListener;
        // The fetcher gets the same cache instance, so tasks it loads are the ones findTask later
        // looks up.
        tasksFetcher =
                new TasksFetcher(configurationProvider, tasksCache, tasksStorageProvider, tasksApi,
                        taskEventListener);
    }

    @Override
    public void getTasks(@NotNull GetTasksResultCallback callback) {
        tasksFetcher.getTasks(callback);
    }

    @Override
    public void refreshTasks(@NotNull RefreshTasksResultCallback callback) {
        tasksFetcher.refreshTasks(callback);
    }

    @Override
    public void start(long taskId, @NotNull TaskActionCallback callback) {
        // Reason 0 is not 3, so a start through this overload always reaches storage and the API.
        start(taskId, 0, callback);
    }

    /**
     * Notifies the tasks storage and the tasks api that the task has started
     *
     * @param task the task
     */
    private void notifyStarted(Task task, int reason) {
        // The provider may return null. In that case only the local storage write is skipped, and
        // the API call below still runs.
        if (tasksStorageProvider.getTasksStorage() != null) {
            tasksStorageProvider.getTasksStorage()
                    .startTask(task.getId(), task.getCurrentWayPointId(), task.getStartTime());
        }
        tasksApi.start(task.getId(), reason);
    }

    /**
     * Tries to find a task in the cache
     *
     * @param taskId the id of the task
     * @return if found, the task, else null
     */
    private Task findTask(long taskId) {
        return tasksCache.getTaskById(taskId);
    }

    @Override
    public void arrive(long taskId, long wayPointId, TaskActionCallback callback) {
        arrive(taskId, wayPointId, 0, callback);
    }

    /**
     * Notifies the tasks storage and the tasks api that a way point was checked in
     *
     * @param task the way point's task
     * @param wp the way point
     */
    private void checkInWayPoint(Task task, Waypoint wp, int reason) {
        // Only the API is sent the start here. Storage records just the check-in below.
        if (task.getStartTime() == 0) {
            // the task has no start time yet, so start it as well
            tasksApi.start(task.getId(), reason);
        }
        if (tasksStorageProvider.getTasksStorage() != null) {
            tasksStorageProvider.getTasksStorage()
                    .checkInTask(task.getId(), wp.getId(), task.getCurrentWayPointId(),
                            System.currentTimeMillis());
        }
        // Wifi scan results are attached only when the configuration enables reporting. Otherwise
        // checkIn receives null.
        JsonObject wifiMacAddresses =
                configurationProvider.getConfiguration().reportWifiNetworks() ? BringgWifiUtil
                        .getLastScanResultsAsJson(context) : null;
        tasksApi.checkIn(task.getId(), wp.getId(), reason, wifiMacAddresses);
    }

    @Override
    public void leave(long taskId, long wayPointId, LeaveWayPointActionCallback callback) {
        // Uses reason 0, which is not 3, so storage and the API are always told.
        leave(taskId, wayPointId, 0, callback);
    }

    /**
     * Tells whether the current way point that the driver arrived to, is at his home
     *
     * @param configuration the configuration to get the merchant from
     * @param task the way point's task
     * @param reason the reason for the action
     * @param wp the way point
     * @return whether the current way point that the driver arrived to, is at his home
     */
    private boolean isAtHomeWayPoint(Configuration configuration, Task task, int reason,
            Waypoint wp) {
        // Only reasons 1 and 6 can count as a home arrival. Every other reason returns false
        // without reading the merchant.
        if (reason == 1
                || reason == 6) {
            Merchant merchant = configuration.getMerchant();
            if (merchant != null) {
                // This tests the given way point's distance but the task's current way point's
                // position. For example, with a 100 m radius and wp 40 m from the merchant, the
                // result is true only if the current way point is first in the task.
                boolean isAtHome =
                        LocationUtil.isWithinDistance(wp, merchant.getLat(), merchant.getLng(),
                                configuration.getCheckInGeofenceRadius());
                Waypoint currentWayPoint = task.getCurrentWayPoint();
                return currentWayPoint != null && isAtHome && task.isFirst(currentWayPoint.id);
            }
        }
        return false;
    }

    @Override
    public void start(long taskId, int reason, TaskActionCallback callback) {
        // Checks run in this order: not cached (1), future (4), already started (2). Only the
        // first failing check is reported.
        Task task = findTask(taskId);
        if (task == null) {
            DriverSDKLogger.onError("start task", "task " + taskId + " not found");
            callback.onActionFailed(1);
            return;
        }
        if (task.isFuture()) {
            DriverSDKLogger.onError("start task", "task " + taskId + " is future");
            callback.onActionFailed(4);
            return;
        }
        if (task.isStarted()) {
            DriverSDKLogger.onError("start task", "task " + taskId + " already started");
            callback.onActionFailed(2);
            return;
        }
        DriverSDKLogger.onAction(70, "id: " + taskId + ", type: " + reason);
        // The cached Task is changed before anyone is notified. When reason is 3, only this
        // in-memory change happens, and neither storage nor the API hears of the start.
        task.start();
        if (reason != 3) {
            notifyStarted(task, reason);
        }
        callback.onActionDone();
    }

    @Override
    public void arrive(final long taskId, long wayPointId, int reason,
            final TaskActionCallback callback) {
        // Failure order is: not cached (1), not started (3), unknown way point (6), already
        // checked in (5), done (8), not current while progress is forced (9), home way point (10).
        Task task = findTask(taskId);
        if (task == null) {
            DriverSDKLogger.onError("task arrive", "task " + taskId + " not found");
            callback.onActionFailed(1);
            return;
        }
        if (!task.isStarted()) {
            DriverSDKLogger.onError("task arrive", "task " + taskId + " not started");
            callback.onActionFailed(3);
            return;
        }
        Waypoint wp = task.getWayPointById(wayPointId);
        if (wp == null) {
            DriverSDKLogger.onError("check-in task " + task.getId() + " waypoint " + wayPointId,
                    " is null");
            callback.onActionFailed(6);
            return;
        }
        if (wp.isCheckedIn()) {
            DriverSDKLogger.onError("check-in task " + task.getId() + " waypoint " + wayPointId,
                    " already arrived");
            callback.onActionFailed(5);
            return;
        }

        if (wp.isDone()) {
            DriverSDKLogger.onError("check-in task " + task.getId() + " waypoint " + wayPointId,
                    " already done");
            callback.onActionFailed(8);
            return;
        }
        Configuration configuration = configurationProvider.getConfiguration();
        // Arriving out of order is refused only when the configuration forces current-way-point
        // progress. Otherwise any open way point of a started task may be checked in.
        if (!task.isCurrentWayPoint(wayPointId) && configuration.forceCurrentWayPointProgress()) {
            DriverSDKLogger.onError("check-in task " + task.getId() + " waypoint " + wayPointId,
                    "not current waypoint");
            callback.onActionFailed(9);
            return;
        }

        // A home arrival is logged as an action but reported to the callback as failure 10, and
        // the task is left unchanged.
        if (isAtHomeWayPoint(configuration, task, reason, wp)) {
            DriverSDKLogger.onAction(71,
                    "id: " + task.getId() + ", " + wayPointId + "; ignored, home waypoint");
            callback.onActionFailed(10);
            return;
        }

        DriverSDKLogger.onAction(71,
                "id: " + taskId + ", " + wayPointId + "; " + wp.position + "/" + task.size() + ";"
                        + reason);
        // The check-in is applied first, so checkInWayPoint passes storage the task's current way
        // point id as it stands after the check-in.
        task.checkIn(wayPointId);
        if (reason != 3) {
            checkInWayPoint(task, wp, reason);
        }
        callback.onActionDone();
    }

    @Override
    public void leave(long taskId, long wayPointId, int reason,
            LeaveWayPointActionCallback callback) {
        // There is no started check here. A way point can only be left after it was checked in,
        // and checking in requires a started task.
        Task task = findTask(taskId);
        if (task == null) {
            DriverSDKLogger.onError("task left", "task " + taskId + " not found");
            callback.onActionFailed(1);
            return;
        }
        Waypoint wp = task.getWayPointById(wayPointId);

        if (wp == null) {
            DriverSDKLogger.onError("task left" + task.getId() + " waypoint " + wayPointId,
                    " is null");
            callback.onActionFailed(6);
            return;
        }

        if (!wp.isCheckedIn()) {
            DriverSDKLogger.onError("task left" + task.getId() + " waypoint " + wayPointId,
                    " not arrived");
            callback.onActionFailed(7);
            return;
        }

        if (wp.isDone()) {
            DriverSDKLogger.onError("task left" + task.getId() + " waypoint " + wayPointId,
                    " already done");
            callback.onActionFailed(8);
            return;
        }
        Configuration configuration = configurationProvider.getConfiguration();
        // This applies the same forced-progress rule as arrive, with the same code 9.
        if (!task.isCurrentWayPoint(wayPointId) && configuration.forceCurrentWayPointProgress()) {
            DriverSDKLogger.onError("task left" + task.getId() + " waypoint " + wayPointId,
                    "not current waypoint");
            callback.onActionFailed(9);
            return;
        }

        DriverSDKLogger.onAction(72,
                "id: " + task.getId() + ", " + wayPointId + "; " + wp.position + "/" + task.size()
                        + ";" + reason);
        // Once checkout has run, finishWayPoint reads the task's current way point to decide
        // whether the task goes on or is finished.
        task.checkout(wayPointId, configuration.forceCurrentWayPointProgress());
        // Unlike start and arrive, reason 3 does not skip storage or the API here.
        finishWayPoint(task, wp, reason, callback);
    }

    /**
     * Finishes a way point (after it was checked out)
     *
     * @param task the task of the way point
     * @param wayPoint the way point
     * @param reason reason for leaving the way point
     * @param callback a callback to notify the user when the next way point started, or the task
     * finished
     */
    private void finishWayPoint(Task task, Waypoint wayPoint, int reason,
            LeaveWayPointActionCallback callback) {
        if (tasksStorageProvider.getTasksStorage() != null) {
            tasksStorageProvider.getTasksStorage().setWayPointDone(task.getId(), wayPoint.getId());
        }
        // A null current way point after checkout is treated as the end of the task.
        Waypoint nextWayPoint = task.getCurrentWayPoint();
        if (nextWayPoint != null) {
            if (tasksStorageProvider.getTasksStorage() != null) {
                tasksStorageProvider.getTasksStorage()
                        .updateWayPointStatus(nextWayPoint, System.currentTimeMillis());
            }
            callback.onNextWayPointStarted(nextWayPoint.getId());
        } else {
            Log.d("TaskManager", "removing task id " + task.getId());
            // Once removed from the cache, any later action on this task id fails with code 1 at
            // findTask.
            tasksCache.removeTaskById(task.getId());
            if (tasksStorageProvider.getTasksStorage() != null) {
                tasksStorageProvider.getTasksStorage()
                        .completeTask(task.getId(), System.currentTimeMillis());
            }

            // The counter is increased by reading and then saving, for example from 4 to 5. The
            // two steps are not done as one atomic update.
            keyValueStorage.save("completed_tasks",
                    keyValueStorage.getInt("completed_tasks") + 1);

            callback.onTaskDone();
        }
        // The API checkout is sent in both branches, after the callback has been notified.
        tasksApi.checkout(task.getId(), wayPoint.getId(), reason);
    }

    @Override
    public boolean allowedPollingTasks() {
        return tasksFetcher.allowedPollingTasks();
    }

    @Override
    public void onTaskUpdated(Task task) {
        tasksFetcher.onTaskUpdated(task);
    }

    @Override
    public void clear() {
        tasksFetcher.clear();
    }

    @Override
    public void removeTask(long taskId) {
        tasksFetcher.removeTask(taskId);
    }

    /**
     * Updates a task if it was changed remotely
     *
     * @param newTaskJson new task json
     * @param taskId the id of the task to be updated
     * @param newStatus the status to be updated
     */
    public void updateTaskIfItWasChanged(JSONObject newTaskJson, long taskId, int newStatus,
            long wpId) {
        // The method returns silently, with no callback or log, when the task is not cached, not
        // available, or already has every way point done.
        Task task = findTask(taskId);
        if (task == null) {
            return;
        }
        String TAG = "TaskManager";

        if (!task.isAvailable()) {
            return;
        }
        if (task.areAllWayPointsDone()) {
            return;
        }
        // The Task compares itself with the JSON and calls back only for what changed. The
        // listener then applies the side effects below.
        task.updateTaskIfItWasChanged(newTaskJson, newStatus, new UpdateTaskListener() {
            @Override
            public void onTaskStatusChanged(int newStatus) {
                // The status is stored on the cached task before the event fires, so listeners see
                // the new status. Status 2 raises onTaskStarted, status 3 raises onWayPointArrived
                // for wpId, and other statuses are only stored.
                task.setStatus(newStatus);
                if (newStatus == 2) {
                    taskEventListener.onTaskStarted(task);
                    Log.d(TAG, "task was remotely started");
                } else if (newStatus == 3) {
                    taskEventListener.onWayPointArrived(task.getWayPointById(wpId));
                    Log.d(TAG, "task was remotely checked-in");
                }
            }

            @Override
            public void onTaskChanged(boolean isWayPointsChanged) {
                // Changes that do not touch way points leave the fetcher uninformed.
                if (isWayPointsChanged) {
                    TasksManager.this.onTaskUpdated(task);
                }
            }
        });
    }

    @Override
    public void onTaskAdded(Task task) {
        // The task goes to the fetcher only when it is not cached yet, or its cached copy is free.
        Task cachedTask = findTask(task.getId());
        if (cachedTask == null || cachedTask.isFree()) {
            tasksFetcher.onTaskAdded(task);
        }
    }
}
