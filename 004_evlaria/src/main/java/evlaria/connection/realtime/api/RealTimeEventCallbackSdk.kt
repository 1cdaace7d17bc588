/*
 * Declares one entry point for each kind of real-time event the connection delivers. These cover
 * tasks, runs, waypoints, notes, admin messages and breaks, as well as configuration and test
 * events. It also has a switch that selects lean task updates.
 */
package evlaria.connection.realtime.api

import evlaria.models.CancellationReason
import org.json.JSONObject

/**
 * Handler for real-time events.
 */
interface RealTimeEventCallbackSdk {

    fun onNewTask(args: JSONObject)

    fun onNewTaskToGrab(args: JSONObject)

    /**
     * Called when a task is broadcasted.
     *
     * @param args task json
     */
    fun onNewBroadcastedTask(args: JSONObject)

    fun onRunUpdate(args: JSONObject)

    fun onTaskRemoved(taskId: Long)

    fun onTaskUpdate(args: JSONObject)

    /**
     * The reason may be null; the single-task onTaskRemoved takes no reason at all.
     */
    fun onMassRemoveTasks(taskIds: LongArray, cancellationReason: CancellationReason?)

    fun onTestEvent()

    fun onConfigUpdated()

    fun onWayPointAdded(args: JSONObject)

    fun onRefreshTaskRequest(taskId: Long)

    fun onWayPointUpdated(args: JSONObject)

    fun onWayPointViewed(taskId: Long, waypointId: Long)

    fun onNewNote(
            taskId: Long,
            wayPointId: Long, noteId: Long, authorUserId: Long
    )

    fun onNewMessage(messageId: Long, author: String, message: String, time: Long)

    fun onBreakUpdated(args: JSONObject)

    /**
     * Toggles lean handling of task and waypoint events at runtime.
     */
    fun setUseLeanTaskUpdates(useLeanTaskUpdates: Boolean)
}
