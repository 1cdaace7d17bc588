package evlaria.connection.realtime.api

import evlaria.content.ResultCallback
import evlaria.content.tasks.OnTasksRemovedEventListener
import evlaria.driver.model.result.TaskRemoveResult
import evlaria.models.CancellationReason
import org.json.JSONObject

/**
 * Handler for task realtime events.
 */
interface RemoteTaskEventHandler : OnTasksRemovedEventListener {
    /**
     * Used when a task is removed in an event from real-time.
     *
     * @param taskId             The id of the task to be removed.
     * @param cancellationReason The reason the task is being removed.
     * @param callback           Called with the result of the removal.
     */
    fun onTaskRemovedEvent(taskId: Long,
                           cancellationReason: CancellationReason?,
                           callback: ResultCallback<TaskRemoveResult>)

    /**
     * Used when a task is updated in an event from real-time.
     *
     * @param updatedTask The JSON received from the event.
     */
    fun onTaskUpdated(updatedTask: JSONObject)

    /**
     * Used when a new task is created in an event from real-time.
     *
     * @param task The JSON received from the event.
     */
    fun onNewTask(task: JSONObject)

    /**
     * Used when there's a task to grab in an event from real-time.
     *
     * @param task The JSON of the received task received from the event.
     */
    fun onNewTaskToGrab(task: JSONObject)

    /**
     * Used when receiving info about a broadcasted task from real-time.
     *
     * @param task the JSON of the received task received from the event.
     */
    fun onNewBroadcastedTask(task: JSONObject)

    /**
     * Used when receiving info about a new note created in an event from real-time.
     *
     * @param taskId       The taskId associated with the new note.
     * @param wayPointId   The waypointId associated with the new note.
     * @param noteId       The id of the new note.
     * @param authorUserId The author's user id of the new note.
     */
    fun onNewNote(taskId: Long, wayPointId: Long, noteId: Long, authorUserId: Long)

    /**
     * Requests to refresh task in an event from real-time.
     *
     * @param taskId id of the task which should be refreshed.
     */
    fun onRefreshTaskRequest(taskId: Long)
}
