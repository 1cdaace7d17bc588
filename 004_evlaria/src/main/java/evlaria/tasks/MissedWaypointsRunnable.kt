/*
 * Reports the missed waypoint ids through the parent's API; it is meant to run on the network
 * executor.
 */
package evlaria.tasks

internal class MissedWaypointsRunnable(private val parent: LeaveWaypointCallback, private val missedIds: List<Long>) : Runnable {

    override fun run() {
        parent.executor.api.missedWayPoints(*missedIds.toLongArray())
    }
}
