/*
 * Handles task events from the real-time channel. Removal events are applied locally by cancelling
 * the task in memory storage and then notifying the task events callback. Creation, update, grab,
 * broadcast, note and refresh events instead trigger a fetch of the task by id through the task
 * fetcher, and the rest of the event payload is not read. Removal outcomes go back through the
 * ResultCallback passed in. Note events pass through several filters before anything is fetched.
 */
package evlaria.connection.realtime.api

import evlaria.content.ResultCallback
import evlaria.driver.model.result.MassTaskRemoveResult
import evlaria.driver.model.result.TaskRemoveResult
import evlaria.logging.BringgLog
import evlaria.models.CancellationReason
import evlaria.models.User
import evlaria.models.tasks.Task
import evlaria.notifications.RemoteTaskEventsCallback
import evlaria.providers.LocalUserProvider
import evlaria.providers.TaskFetcherProvider
import evlaria.providers.TaskProvider
import evlaria.tasks.TaskMemoryStorage
import evlaria.util.annotations.Mockable
import org.json.JSONObject

/**
 * Lean implementation for task events from real-time.
 *
 * With this implementation the task is fetched by its id when receiving events from real-time which
 * relate to the task itself, instead of using the task data of the event. Task removal events are
 * handled locally.
 */
@Mockable
class LeanTaskUpdateEventHandler(
        val taskProvider: TaskProvider,
        val taskMemoryStorage: TaskMemoryStorage,
        val taskEventsCallback: RemoteTaskEventsCallback,
        val localUserProvider: LocalUserProvider,
        val taskFetcherProvider: TaskFetcherProvider
) : RemoteTaskEventHandler {

    override fun onTaskRemovedEvent(taskId: Long, cancellationReason: CancellationReason?,
                                    callback: ResultCallback<TaskRemoveResult>) {
        // Non-positive ids are rejected before any lookup. For example, taskId=0 yields
        // TASK_NOT_FOUND without touching storage or the events callback.
        if (taskId <= 0) {
            BringgLog.error(TAG, "invalid task id for remove task from event,"
                    + " taskId=" + taskId)
            callback.onResult(TaskRemoveResult(TaskRemoveResult.Error.TASK_NOT_FOUND))
            return
        }

        // Only tasks already known to taskProvider can be removed. An unknown id is reported as
        // TASK_NOT_FOUND and nothing else happens.
        val localTask = taskProvider.getTaskById(taskId)
        if (localTask == null) {
            BringgLog.info(
                    TAG, "task remove - task no longer exists in memory: " + "taskId=" + taskId
            )
            callback.onResult(TaskRemoveResult(TaskRemoveResult.Error.TASK_NOT_FOUND))
            return
        }

        // The cancel and the notification both finish before the callback fires, so a success
        // result means both steps have already run.
        removeLocalTask(localTask, cancellationReason)

        callback.onResult(TaskRemoveResult(taskId))
    }

    override fun onTaskRemovedEvent(taskIds: LongArray, cancellationReason: CancellationReason?,
                                    callback: ResultCallback<MassTaskRemoveResult>) {
        // Non-positive ids are dropped, duplicates are collapsed, and ids with no local task are
        // skipped. For example, [5, 0, 5, 9] with only task 5 known yields a single task, 5.
        val localTasks = taskIds.filter { it > 0 }.distinct().mapNotNull { taskProvider.getTaskById(it) }

        // The error is returned only when no id resolves to a local task. A partial match still
        // succeeds and reports only the ids that were found.
        if (localTasks.isEmpty()) {
            callback.onResult(MassTaskRemoveResult(MassTaskRemoveResult.Error.NO_TASKS_FOUND))
            return
        }

        // LinkedHashSet keeps the removed ids in the order of the resolved tasks, which is the
        // order of the input ids.
        val removedTaskIds = LinkedHashSet<Long>()

        for (localTask in localTasks) {
            val taskId: Long = localTask.id
            removedTaskIds.add(taskId)

            removeLocalTask(localTask, cancellationReason)
        }

        callback.onResult(MassTaskRemoveResult(removedTaskIds))
    }

    /**
     * Only task_id is read from the update JSON. A missing key reaches the fetcher as -1.
     */
    override fun onTaskUpdated(updatedTask: JSONObject) {
        taskFetcherProvider.taskFetcher.fetchTask(
                parseTaskId(updatedTask)
        )
    }

    override fun onNewTask(task: JSONObject) {
        taskFetcherProvider.taskFetcher.fetchTask(
                parseTaskId(task)
        )
    }

    override fun onNewTaskToGrab(task: JSONObject) {
        taskFetcherProvider.taskFetcher.fetchTask(
                parseTaskId(task)
        )
    }

    /**
     * Broadcast tasks go through fetchBroadcastTask instead of fetchTask, unlike the other
     * creation-style events.
     */
    override fun onNewBroadcastedTask(task: JSONObject) {
        taskFetcherProvider.taskFetcher.fetchBroadcastTask(
                parseTaskId(task)
        )
    }

    /**
     * The checks run in this order: valid id, then a local user who is not the author, then the
     * task exists locally, then the note is not already present. Only after all four is the whole
     * task fetched. wayPointId is used only in log messages.
     */
    override fun onNewNote(
            taskId: Long,
            wayPointId: Long, noteId: Long, authorUserId: Long
    ) {
        if (taskId <= 0) {
            BringgLog.error(
                    TAG, "ignored new note event - invalid data, "
                    + "taskId=" + taskId
                    + ", waypointId=" + wayPointId
                    + ", noteId=" + noteId
                    + ", authorId=" + authorUserId
            )
            return
        }

        // The author check compares user ids, so the event is also dropped when no current user is
        // available.
        val localUser: User? = localUserProvider.currentUser

        // the event is ignored also when there is no local user
        if (localUser == null || localUser.id == authorUserId) {
            BringgLog.warn(
                    TAG, "ignored new note event - note created by local user, "
                    + "taskId=" + taskId
                    + ", waypointId=" + wayPointId
                    + ", noteId=" + noteId
                    + ", authorId=" + authorUserId
            )
            return
        }

        val localTask: Task? = taskProvider.getTaskById(taskId)

        if (localTask == null) {
            BringgLog.error(
                    TAG, "ignored new note event - task doesn't exist locally, "
                    + "taskId=" + taskId
                    + ", waypointId=" + wayPointId
                    + ", noteId=" + noteId
                    + ", authorId=" + authorUserId
            )
            return
        }

        // A note the task already holds would make the fetch redundant, so the event stops here.
        if (localTask.hasNote(noteId)) {
            BringgLog.warn(
                    TAG, "ignored new note event - note already exist locally, "
                    + "taskId=" + taskId
                    + ", waypointId=" + wayPointId
                    + ", noteId=" + noteId
                    + ", authorId=" + authorUserId
            )
            return
        }

        taskFetcherProvider.taskFetcher.fetchTask(taskId)
    }

    /**
     * Refresh requests fetch unconditionally, without the id check that onNewNote applies.
     */
    override fun onRefreshTaskRequest(taskId: Long) {
        taskFetcherProvider.taskFetcher.fetchTask(taskId)
    }

    /**
     * Shared by single and mass removal. Storage is cancelled with both the id and the external id
     * plus the reason, and taskEventsCallback is told afterwards.
     */
    fun removeLocalTask(localTask: Task,
                        cancellationReason: CancellationReason?) {
        BringgLog.info(
                TAG, "task remove event, "
                + "cancellationReason=" + cancellationReason
                + ", local task to remove=" + localTask
        )

        val taskId: Long = localTask.id
        val externalId: String? = localTask.externalId

        taskMemoryStorage.cancelTaskById(taskId, externalId, cancellationReason)
        taskEventsCallback.onTaskRemoved(taskId)
    }

    /**
     * optLong returns -1 when task_id is absent or cannot be read as a number.
     */
    fun parseTaskId(jsonObject: JSONObject): Long {
        return jsonObject.optLong("task_id", -1)
    }

    companion object {
        const val TAG = "LeanTaskEventHandler"
    }
}
