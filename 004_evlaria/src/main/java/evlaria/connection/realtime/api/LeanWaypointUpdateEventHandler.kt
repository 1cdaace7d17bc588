/*
 * Turns real-time waypoint events into a fetch of the task that owns the waypoint; only task_id or
 * the passed task id is used. Every event is dropped while shiftStateProvider reports the user is
 * off shift. onWayPointViewed additionally requires the task to exist locally before fetching.
 */
package evlaria.connection.realtime.api

import evlaria.logging.BringgLog
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskFetcherProvider
import evlaria.providers.TaskProvider
import evlaria.util.annotations.Mockable
import org.json.JSONObject

/**
 * Lean implementation for waypoint events from real-time.
 *
 * With this implementation the task is fetched by its id when receiving any event from real-time
 * which relates to a waypoint, the event data itself is otherwise ignored.
 */
@Mockable
class LeanWaypointUpdateEventHandler(
        val shiftStateProvider: ShiftStateProvider,
        val taskProvider: TaskProvider,
        val taskFetcherProvider: TaskFetcherProvider
) : RemoteWaypointEventHandler {

    override fun onWaypointAdded(args: JSONObject) {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(logTag, "ignoring onWaypointAdded event - user not on shift")
            return
        }

        // A missing or non-numeric task_id becomes -1 and is passed to the fetcher as is.
        val taskId: Long = args.optLong("task_id", -1)
        taskFetcherProvider.taskFetcher.fetchTask(taskId)
    }

    /**
     * waypointId is not used; the whole task is refetched instead.
     */
    override fun addWayPoint(taskId: Long, waypointId: Long) {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(logTag, "ignoring addWayPoint event - user not on shift")
            return
        }

        taskFetcherProvider.taskFetcher.fetchTask(taskId)
    }

    override fun onWayPointUpdated(args: JSONObject) {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(logTag, "ignoring onWayPointUpdated event - user not on shift")
            return
        }

        val taskId: Long = args.optLong("task_id", -1)
        taskFetcherProvider.taskFetcher.fetchTask(taskId)
    }

    /**
     * The local task lookup runs before the shift check, so an unknown task is logged as an error
     * even when the user is off shift.
     */
    override fun onWayPointViewed(taskId: Long, waypointId: Long) {
        val localTask = taskProvider.getTaskById(taskId)

        if (localTask == null) {
            BringgLog.error(
                    logTag, "failed to add shared location - task not found for"
                    + " taskId=" + taskId
            )
            return
        }

        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(logTag, "ignoring onWayPointUpdated event - user not on shift")
            return
        }

        taskFetcherProvider.taskFetcher.fetchTask(taskId)
    }

    val logTag = "LeanWaypointEventHandler"
}
