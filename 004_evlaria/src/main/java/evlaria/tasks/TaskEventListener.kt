package evlaria.tasks

/**
 * Told of the active customer's task events: a waypoint reached or done, and a task gone.
 */
interface TaskEventListener {
    fun onWayPointArrived(taskId: Long, wayPointId: Long)

    fun onWayPointDone(taskId: Long, wayPointId: Long)

    fun onTaskRemoved(id: Long)
}
