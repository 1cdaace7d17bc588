/*
 * Applies checkout once an earlier step has produced a leave-waypoint result. A failed result is
 * passed through unchanged. A successful one advances the task's progress, persists it, notifies
 * the server and listeners, and moves the distance monitor to the next waypoint. Non-cluster tasks
 * get per-waypoint database and API updates, while cluster tasks go through massCheckOut instead.
 * The waypoint returned by task.checkout decides the rest: null clears the active task, and
 * otherwise that waypoint becomes the monitored destination.
 */
package evlaria.tasks

import evlaria.content.ResultCallback
import evlaria.logging.BringgLog
import evlaria.models.TaskActionConstants
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint

internal class LeaveWaypointCallback(
    val executor: WaypointActionsExecutor,
    private val callback: ResultCallback<LeaveWaypointResult>,
    private val taskId: Long,
    private val wayPointId: Long,
    private val waypoint: Waypoint,
    private val task: Task,
    private val type: Int
) : ResultCallback<LeaveWaypointResult> {

    override fun onResult(result: LeaveWaypointResult) {
        // Nothing is changed on failure, so the task, database and monitor stay as they were.
        if (!result.success()) {
            callback.onResult(result)
            return
        }

        val config = executor.configProvider.configuration
        BringgLog.info(
            executor.logTag,
            "task checkOut taskId="
                    + taskId
                    + ", wayPointId="
                    + wayPointId
                    + ", wayPointIdPosition="
                    + waypoint.position
                    + '/'
                    + task.size()
                    + ", type="
                    + type
                    + " autoCheckOutConfig="
                    + config.shouldAutoCheckout()
        )

        val forceWaypointUpdate = config.forceCurrentWayPointProgress()
        // Missed waypoints are only reported for a non-cluster task whose checked-out waypoint is
        // not the current one, and only when configuration does not force progress past it.
        if (!task.isCluster && !task.isCurrentWayPoint(wayPointId) && !forceWaypointUpdate) {
            //handle missed waypoints
            val missedIds = executor.getMissedWayPoints(task, wayPointId)
            BringgLog.info(
                executor.logTag,
                "missed waypoints when checking out waypoint "
                        + wayPointId
                        + ", taskId="
                        + task.id
                        + " ,missedIds="
                        + missedIds
            )
            if (!missedIds.isEmpty()) {
                // The report runs on the network executor, so this method does not wait for it. An
                // empty list sends nothing.
                executor.sdkExecutors.network().execute(MissedWaypointsRunnable(this, missedIds))
            }
        }

        //update the waypoint progress
        val currentWaypoint = task.checkout(wayPointId, forceWaypointUpdate)

        // Progress was already advanced by task.checkout above, so the cluster and non-cluster
        // branches only persist and publish that state.
        if (task.isCluster) {
            executor.massCheckOut(task, forceWaypointUpdate)
        } else {
            //update DB
            executor.asyncDBAccessor.completeWayPoint(waypoint.taskId, waypoint.id)
            executor.asyncDBAccessor.updateTask(task)
            executor.api.checkout(task.id, waypoint.id, type)
            executor.taskChangedListener.onTaskChanged(task)
        }

        //remove destination from the location monitor
        executor.distanceMonitor.removeDestination()

        // A null waypoint from checkout is treated as no waypoint remaining on the task.
        val taskDone = currentWaypoint == null
        if (taskDone) {
            executor.taskStateListener.onActiveTaskCleared(taskId)
            // The active task is cleared whenever no waypoint remains, but completion in the
            // database and onTaskRemoved happen only when isDone is also true.
            if (task.isDone) {
                BringgLog.info(
                    executor.logTag,
                    "task checkOut completed the task, taskId="
                            + taskId
                            + ", wayPointId="
                            + wayPointId
                            + ", wayPointIdPosition="
                            + waypoint.position
                            + '/'
                            + task.size()
                            + ", type"
                            + type
                            + " autoCheckOutConfig="
                            + config.shouldAutoCheckout()
                )
                //update DB
                executor.asyncDBAccessor.completeTask(task, waypoint, type)
                executor.taskStateListener.onTaskRemoved(taskId)
            }
        } else {
            //there is another waypoint, update DB
            executor.asyncDBAccessor.updateWayPointStatus(task, currentWaypoint!!)
            executor.taskStateListener.onTaskCheckOutAndNotDone(task, wayPointId, currentWaypoint.id)
            // Without valid coordinates no destination is added, so the monitor stays empty after
            // the earlier removeDestination.
            if (currentWaypoint.hasValidCoordinates()) {
                executor.distanceMonitor.addDestination(
                    currentWaypoint.lat, currentWaypoint.lng
                )
            }
        }

        //ETA to home
        executor.etaHomeSender.sendETAToHomeIfNeeded()

        // The mandatory actions from the incoming result are passed along with the new current
        // waypoint, which is null when the task has none left.
        callback.onResult(
            LeaveWaypointResult(TaskActionConstants.ACTION_SUCCESS, result.mandatoryActions, currentWaypoint)
        )
    }
}
