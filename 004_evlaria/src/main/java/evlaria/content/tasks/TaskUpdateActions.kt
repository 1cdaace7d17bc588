/*
 * Merges a newly received task with its locally stored copy and reports what changed.
 * onTaskChanged fills in the service plan, cancel reasons and per-waypoint actions from
 * configuration. When a different local copy exists, it carries over the start time and inventory
 * changes, then compares waypoints, notes and shared locations and tells every callback about each
 * difference. Finally the first waypoint takes the task start time if it has none.
 */
package evlaria.content.tasks

import evlaria.content.ResultCallback
import evlaria.content.inventory.InventoryUpdateExecutor
import evlaria.controllers.TaskActionsProvider
import evlaria.location.activityDetection.UserProvider
import evlaria.logging.BringgLog
import evlaria.models.configuration.TaskActionItem
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint
import evlaria.models.tasks.WaypointDataMigrator
import evlaria.notifications.RemoteTaskEventsCallback
import evlaria.providers.ConfigProvider
import evlaria.storage.db.TasksStorage
import evlaria.util.Executors

internal class TaskUpdateActions(
        private val configProvider: ConfigProvider,
        private val taskActionsProvider: TaskActionsProvider,
        internal val tasksStorage: TasksStorage,
        private val userProvider: UserProvider,
        private val executors: Executors,
        private val inventoryUpdateExecutor: InventoryUpdateExecutor,
        private val waypointDataMigrator: WaypointDataMigrator
) {

    private val logTag = "TaskUpdateActions"

    fun onTaskChanged(localTask: Task?, updatedTask: Task, taskEventsCallbacks: Collection<RemoteTaskEventsCallback>) {
        // Unavailable tasks are left untouched and no callbacks are fired for them.
        if (!updatedTask.isAvailable) {
            return
        }

        val config = configProvider.getConfiguration()

        //update service plan
        if (updatedTask.hasServicePlan()) {
            updatedTask.servicePlan = config.servicePlanProvider.getServicePlan(updatedTask.servicePlanId)
        }
        // Cancel reasons are replaced on every call, whether or not the task has a service plan.
        updatedTask.cancelReasons = config.taskCancelReasonsProvider.getTaskCancelReasons(updatedTask)

        //update task actions
        updatedTask.wayPoints.forEach { waypoint ->
            taskActionsProvider.getTopLevelActions(waypoint, updatedTask, object : ResultCallback<Collection<TaskActionItem>> {
                override fun onResult(result: Collection<TaskActionItem>) {
                    waypoint.setTopLevelActions(result)
                    // Only the mandatory top-level actions feed the remaining-actions lookup; with
                    // three results of which one is mandatory, a one-item list is passed.
                    val topLevelMandatoryActions = result.filter { it.rule.isMandatory }
                    val remainingTaskActions = taskActionsProvider.getRemainingActions(waypoint, updatedTask, topLevelMandatoryActions, true)
                    waypoint.setRemainingMandatoryActions(remainingTaskActions)
                }
            })
        }

        // With no local copy, or an equal one, no diffing happens and no change events are sent.
        if (localTask != null && localTask != updatedTask) {
            // A known start time is kept only if the update lacks one: local 1000 and updated 0
            // gives 1000, while a nonzero updated value is left as is.
            if (localTask.startTime != 0L && updatedTask.startTime == 0L) {
                updatedTask.setStartedTime(localTask.startTime)
            }
            inventoryUpdateExecutor.migrateInventoryChanges(localTask, updatedTask)

            // associateBy keeps the last waypoint for a repeated id.
            val oldWaypointById = localTask.wayPoints.associateBy { wp -> wp.id }
            val newWaypointById = updatedTask.wayPoints.associateBy { wp -> wp.id }

            // Only ids new to the update count as added; removed waypoints are not reported.
            val addedWaypoints = newWaypointById.filter { !oldWaypointById.containsKey(it.key) }

            // Notify client of added waypoints
            addedWaypoints.values.forEach { addedWaypoint ->
                taskEventsCallbacks.forEach { it.onWaypointAdded(updatedTask, addedWaypoint) }
            }

            // Added ids have no old entry, so the inequality holds and they are dropped; every
            // pre-existing waypoint passes, changed or not, and gets an update event.
            newWaypointById.values
                    .filterNot { addedWaypoints.containsKey(it.id) && oldWaypointById[it.id] != it }
                    .forEach { waypoint ->
                        waypointDataMigrator.migrateLocalWaypointData(localTask.wayPoints, updatedTask.wayPoints)

                        taskEventsCallbacks.forEach{ listener: RemoteTaskEventsCallback? ->
                            listener!!.onWaypointUpdate(
                                    updatedTask,
                                    waypoint)
                        }
                    }

            val localNotes = localTask.notes.toHashSet()
            // Notes written by the current user are never stored or announced here.
            val otherUserNones = updatedTask.notes.filter { it.userId != userProvider.getUserId() }
            val newNotes = otherUserNones.filterNot { localNotes.contains(it) }

            newNotes.forEach { note ->
                // persist the received note off the calling thread
                executors.disk().execute {
                    tasksStorage.addNote(note.waypointId, note)
                }
                taskEventsCallbacks.forEach { it.onNewTaskNote(updatedTask, note) }
            }

            val localSharedLocations = localTask.sharedLocations.toHashSet()
            val newSharedLocations = updatedTask.sharedLocations.toHashSet()
            // Only locations absent from the local set count; locations that disappeared are
            // ignored.
            val newlyViewedSharedLocations = newSharedLocations.minus(localSharedLocations)

            newlyViewedSharedLocations.forEach { sharedLocation ->
                taskEventsCallbacks.forEach { taskEventsCallback ->
                    val waypoint: Waypoint? = updatedTask.getWayPointById(sharedLocation.wayPointId)
                    // The lookup runs once per callback, so a bad waypointId is logged once for
                    // each callback.
                    if (waypoint == null) {
                        BringgLog.error(logTag, "got shared location with invalid waypointId, sharedLocation=$sharedLocation")
                    } else {
                        taskEventsCallback.onWaypointViewed(updatedTask, waypoint)
                    }
                }
            }
        }

        // set waypoint 0 startTime
        if (updatedTask.isStarted) {
            // This runs even without a local copy, and after the start-time carry-over, so a
            // preserved start time reaches the first waypoint.
            val firstWayPoint = updatedTask.firstWayPoint
            if (firstWayPoint != null && firstWayPoint.startedTime == 0L) {
                firstWayPoint.startedTime = updatedTask.startTime
            }
        }
    }
}
