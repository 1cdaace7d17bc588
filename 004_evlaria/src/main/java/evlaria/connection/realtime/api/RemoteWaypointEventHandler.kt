package evlaria.connection.realtime.api

import org.json.JSONObject

/**
 * Handler for waypoint realtime events.
 */
interface RemoteWaypointEventHandler {
    /** Handles a waypoint added event from real-time.  */
    fun onWaypointAdded(args: JSONObject)

    /** Handles a waypoint added event from real-time for the given task and waypoint.  */
    fun addWayPoint(taskId: Long, waypointId: Long)

    /** Handles a waypoint updated event from real-time.  */
    fun onWayPointUpdated(args: JSONObject)

    /**
     * Called after a waypoint is viewed and used to update the waypoint's `shared` status.
     */
    fun onWayPointViewed(taskId: Long, waypointId: Long)
}
