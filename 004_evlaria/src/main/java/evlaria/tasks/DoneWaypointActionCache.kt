/*
 * Remembers, for each task id, the waypoint ids whose activity was already chosen, so needsToShow
 * returns false for those pairs and true for all others.
 */
package evlaria.tasks

import java.util.HashMap
import java.util.HashSet

class DoneWaypointActionCache {
    private val doneWaypoints: MutableMap<Long, MutableSet<Long>> = HashMap()

    fun onActivityChosen(taskId: Long, waypointId: Long) {
        val doneTaskWaypoints: MutableSet<Long> =
            if (doneWaypoints.containsKey(taskId)) doneWaypoints[taskId]!! else HashSet()
        doneTaskWaypoints.add(waypointId)
        doneWaypoints[taskId] = doneTaskWaypoints
    }

    fun needsToShow(taskId: Long, waypointId: Long): Boolean {
        return (!doneWaypoints.containsKey(taskId) || !doneWaypoints[taskId]!!.contains(waypointId))
    }
}
