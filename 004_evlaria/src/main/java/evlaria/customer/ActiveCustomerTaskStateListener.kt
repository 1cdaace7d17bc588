/*
 * Callbacks for task lifecycle events, each receiving the full Task it concerns, including on
 * removal.
 */
package evlaria.customer

import evlaria.models.Task

public interface ActiveCustomerTaskStateListener {

    fun onNewTask(task: Task)

    fun onTaskStarted(task: Task)

    fun onWaypointArrived(task: Task)

    fun onNewWaypointStarted(task: Task)

    fun onTaskDone(task: Task)

    fun onTaskRemoved(task: Task)
}
