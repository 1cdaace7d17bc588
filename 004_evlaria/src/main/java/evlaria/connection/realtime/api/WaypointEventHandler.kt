/*
 * Applies realtime waypoint events to tasks already held by TaskProvider, then forwards the
 * accepted changes to RemoteTaskEventsCallback. New waypoints arrive by two paths: a JSON payload
 * parsed here, or a pair of ids that triggers a fetch of the whole task. Both paths reject zero
 * ids, tasks not held locally and waypoints already present, then notify the callback before
 * posting the (task, waypoint) pair to waypointAdded. Update events are applied to the cached
 * waypoint in place, and viewed events record a shared location both in the database and on the
 * in-memory task.
 */
package evlaria.connection.realtime.api

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.customer.FetchTaskCallback
import evlaria.location.activityDetection.UserProvider
import evlaria.logging.BringgLog
import evlaria.models.SharedLocation
import evlaria.models.WayPointUpdatedDataFromEvent
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint
import evlaria.notifications.RemoteTaskEventsCallback
import evlaria.providers.ConfigProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskFetcherProvider
import evlaria.providers.TaskProvider
import evlaria.util.annotations.Mockable

import org.json.JSONException
import org.json.JSONObject

@Mockable
open class WaypointEventHandler(
    private val shiftStateProvider: ShiftStateProvider,
    private val configProvider: ConfigProvider,
    private val userProvider: UserProvider,
    private val taskProvider: TaskProvider,
    private val taskFetcherProvider: TaskFetcherProvider,
    private val asyncDBAccessor: AsyncDBAccessor,
    private val taskEventsCallback: RemoteTaskEventsCallback
) : RemoteWaypointEventHandler {
    private val logTag = "WaypointEventHandler"

    /**
     * Kept private and mutable, and exposed read-only as waypointAdded; postValue allows posting
     * from any thread, but LiveData may hand observers only the latest of several quick posts.
     */
    private val waypointAddedData = MutableLiveData<Pair<Task, Waypoint>>()
    val waypointAdded: LiveData<Pair<Task, Waypoint>> = waypointAddedData

    override fun onWaypointAdded(args: JSONObject) {
        // optLong returns 0 when the key is missing or not numeric, so 0 stands for "absent" in
        // the checks below.
        val taskId = args.optLong("task_id", 0L)
        val waypointId = args.optLong("id", 0L)
        if (taskId == 0L) {
            BringgLog.error(
                logTag,
                "ignoring new waypoint event - no taskId was found, payload=$args"
            )
            return
        }
        if (waypointId == 0L) {
            BringgLog.error(
                logTag,
                "ignoring new waypoint event - no waypointId was found, payload=$args"
            )
            return
        }
        // Any JSONException thrown while building the waypoint is logged as non-fatal below
        // instead of propagating to the caller.
        try {
            val newWaypoint = Waypoint(args, null, taskId)
            if (newWaypoint.customerId == 0L) {
                BringgLog.error(
                    logTag,
                    "ignoring new waypoint event - no customer id was found, payload=$args"
                )
                return
            }
            // The lookup uses the taskId stored on the parsed waypoint, not the value read from
            // the payload above.
            val task = taskProvider.getTaskById(newWaypoint.taskId)
            if (task == null) {
                BringgLog.error(
                    logTag,
                    "ignoring new waypoint event - no task was found locally, payload=$args"
                )
                return
            }
            // A waypoint that is already known causes only a warning, so a repeated delivery of
            // the same event changes nothing.
            if (task.getWayPointById(waypointId) != null) {
                BringgLog.warn(
                    logTag,
                    "ignoring new waypoint event - waypoint with id [$waypointId] already exist"
                )
                return
            }
            // Same order as the fetch path: the callback runs first, then the pair is posted for
            // observers.
            taskEventsCallback.onWaypointAdded(task, newWaypoint)
            waypointAddedData.postValue(Pair(task, newWaypoint))
        } catch (e: JSONException) {
            BringgLog.nonFatal(logTag, "error parsing new waypoint event, payload=$args", e)
        }
    }

    /**
     * This path also requires an active shift. It trusts only a freshly fetched copy of the task,
     * but it still needs the local task to exist and to lack the waypoint before fetching.
     */
    override fun addWayPoint(taskId: Long, waypointId: Long) {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(logTag, "ignoring new waypoint event - user not on shift")
            return
        }
        if (taskId == 0L) {
            BringgLog.error(logTag, "ignoring new waypoint event - no taskId was found")
            return
        }
        if (waypointId == 0L) {
            BringgLog.error(logTag, "ignoring new waypoint event - no waypointId was found")
            return
        }
        val localTask = taskProvider.getTaskById(taskId)
        if (localTask == null) {
            BringgLog.error(
                logTag,
                "ignoring new waypoint event - no task with id [$taskId] was not found locally"
            )
            return
        }
        if (localTask.getWayPointById(waypointId) != null) {
            BringgLog.warn(
                logTag,
                "ignoring new waypoint event - waypoint with id [$waypointId] already exist"
            )
            return
        }
        BringgLog.info(
            logTag, "fetching task id=" + taskId +
                    " to add new waypoint with id=" + waypointId
        )
        taskFetcherProvider.taskFetcher
            .fetchTask(taskId, object : FetchTaskCallback {
                // The task reported onward is the fetched copy, not localTask, and the waypoint
                // must be present in that copy.
                override fun onFetchTaskSuccess(task: Task) {
                    val waypoint = task.getWayPointById(waypointId)
                    if (waypoint == null) {
                        BringgLog.error(
                            logTag,
                            "fetched task doesn't contain added waypoint with id [$waypointId], task=$task"
                        )
                        return
                    }
                    taskEventsCallback.onWaypointAdded(task, waypoint)
                    waypointAddedData.postValue(Pair(task, waypoint))
                }

                // A failed fetch is only logged; nothing is retried and nothing is posted.
                override fun onFetchTaskFailure(errorCode: Int) {
                    BringgLog.error(
                        logTag, "failed to add way point with id "
                                + waypointId + " to taskId=" + taskId + ", errorCode=" + errorCode
                    )
                }
            })
    }

    /**
     * The driver filter works like this: an event userId of 0 means unassigned and is still
     * processed, userId 42 with current user 7 is dropped, and userId 7 is processed.
     */
    override fun onWayPointUpdated(args: JSONObject) {
        val dataFromEvent = WayPointUpdatedDataFromEvent(args)
        val taskDriverId = dataFromEvent.userId
        val myDriverId = userProvider.userId
        var eventRelevantToCurrentUser = true

        // In case the task was assigned to another driver
        if (taskDriverId != 0L && taskDriverId != myDriverId) eventRelevantToCurrentUser =
            false
        if (eventRelevantToCurrentUser) {
            val taskId = dataFromEvent.taskId
            val wayPointId = dataFromEvent.wayPointId
            // A zero task or waypoint id ends handling here without any log.
            if (taskId != 0L && wayPointId != 0L) {
                val task = taskProvider.getTaskById(taskId)
                if (task == null) {
                    BringgLog.error(
                        logTag,
                        "got waypoint update for non-existing taskId=" + taskId +
                                ", waypointId=" + wayPointId + ", data=" + dataFromEvent
                    )
                    return
                }
                // When the configuration no longer allows the task, the callback is told to remove
                // it and the waypoint is left untouched.
                if (!configProvider.configuration.isAllowed(task)) {
                    taskEventsCallback.onTaskRemoved(taskId)
                    BringgLog.error(
                        logTag,
                        "got waypoint update for task with invalid status task=" + task +
                                ", taskId=" + taskId +
                                ", waypointId=" + wayPointId + ", data=" + dataFromEvent
                    )
                    return
                }
                val waypoint = task.getWayPointById(wayPointId)
                if (waypoint == null) {
                    BringgLog.error(
                        logTag,
                        "got waypoint update for non-existing waypoint task=" + task +
                                ", taskId=" + taskId +
                                ", waypointId=" + wayPointId + ", data=" + dataFromEvent
                    )
                    return
                }
                // The waypoint is changed in place on the cached task. The log and the callback
                // run only when updateFromEvent returns true; otherwise the event ends silently.
                if (waypoint.updateFromEvent(dataFromEvent)) {
                    BringgLog.info(
                        logTag,
                        "got waypoint update for waypointId=" + wayPointId +
                                ", task=" + task + ", data=" + dataFromEvent
                    )
                    taskEventsCallback.onWaypointUpdate(task, waypoint)
                }
            }
        }
    }

    /**
     * Both ids must be nonzero, and the task and the waypoint must exist locally, before anything
     * is recorded.
     */
    override fun onWayPointViewed(taskId: Long, waypointId: Long) {
        if (waypointId == 0L || taskId == 0L) {
            BringgLog.error(
                logTag, "got waypoint viewed event with invalid task or waypoint id"
                        + ", taskId=" + taskId + ", waypointId=" + waypointId
            )
            return
        }
        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            BringgLog.error(
                logTag,
                "failed to add shared location - task not found for taskId=$taskId"
            )
            return
        }
        val waypoint = task.getWayPointById(waypointId)
        if (waypoint == null) {
            BringgLog.error(
                logTag,
                "failed to add shared location - waypoint not found for waypointId=" + waypointId +
                        ", task=" + task
            )
            return
        }
        // The same object is queued for the database and appended to the task's list, so both hold
        // the entry. No duplicate check is made, so each viewed event adds another entry.
        val newSharedLocation = SharedLocation(taskId, waypointId, 1)
        asyncDBAccessor.addTaskSharedLocation(newSharedLocation)
        task.sharedLocations.add(newSharedLocation)
        taskEventsCallback.onWaypointViewed(task, waypoint)
    }
}
