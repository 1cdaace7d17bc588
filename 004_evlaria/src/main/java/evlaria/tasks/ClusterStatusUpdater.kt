/*
 * Applies one status step to every task behind a set of cluster waypoints. tasksOf resolves each
 * waypoint to its task through TaskProvider and pairs the task with that waypoint's id. Start and
 * check-in change the task objects and return the changed ones. Check-out also writes each task
 * through AsyncDBAccessor and reports the whole set to a TaskChangedListener.
 */
package evlaria.tasks

import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.models.tasks.ClusterArea
import evlaria.models.Task.Status
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint
import evlaria.providers.TaskProvider

/**
 * Moves the tasks behind a cluster's waypoints along together: started, checked in, checked out.
 * Each call returns (or reports) the tasks it changed.
 */
internal class ClusterStatusUpdater {

    /**
     * A waypoint whose task is not found is dropped; a task with two waypoints in the list appears
     * twice.
     */
    private fun tasksOf(taskProvider: TaskProvider, waypoints: Collection<Waypoint>): List<Pair<Task, Long>> =
        waypoints.mapNotNull { waypoint -> taskProvider.getTaskById(waypoint.taskId)?.let { it to waypoint.id } }

    fun startCluster(taskProvider: TaskProvider, db: AsyncDBAccessor, waypoints: Collection<Waypoint>): Collection<Task> {
        // The LinkedHashSet lists each changed task once, in the order it was first seen.
        val changed = LinkedHashSet<Task>()
        // One timestamp is shared by every task started in this call.
        val now = System.currentTimeMillis()
        for ((task, waypointId) in tasksOf(taskProvider, waypoints)) {
            if (!task.isStarted) {
                task.setStatus(Status.STATUS_STARTED)
                task.setStartedTime(now)
            }
            task.startWayPoint(waypointId)
            changed.add(task)
        }
        return changed
    }

    fun checkInCluster(taskProvider: TaskProvider, db: AsyncDBAccessor, waypoints: Collection<Waypoint>): Collection<Task> {
        val changed = LinkedHashSet<Task>()
        for ((task, waypointId) in tasksOf(taskProvider, waypoints)) {
            // Only tasks whose checkIn returns true are reported.
            if (task.checkIn(waypointId)) {
                changed.add(task)
            }
        }
        return changed
    }

    fun checkOutCluster(taskProvider: TaskProvider, taskChangedListener: TaskChangedListener, db: AsyncDBAccessor,
                        clusterArea: ClusterArea, forceCurrentWayPointProgress: Boolean) {
        val changed = LinkedHashSet<Task>()
        for ((task, waypointId) in tasksOf(taskProvider, clusterArea.wayPoints.toList())) {
            // A waypoint id that the task does not hold skips that task.
            val waypoint = task.getWayPointById(waypointId) ?: continue
            val next = task.checkout(waypointId, forceCurrentWayPointProgress)
            db.completeWayPoint(task.id, waypointId)
            // A null next waypoint completes the task; otherwise the task is saved as it stands.
            if (next == null) {
                db.completeTask(task, waypoint, 0)
            } else {
                db.updateTask(task)
            }
            changed.add(task)
        }
        // The listener is called once with the whole set, including when the set is empty.
        taskChangedListener.onTasksChanged(changed)
    }
}
