/*
 * A stop's geofence whose request id joins task id, waypoint id and transition type, e.g.
 * task_7_waypoint_3_1 for enter, so enter and exit differ.
 */
package evlaria.location.geofence

/**
 * A geofence around a task's stop.
 */
class TaskGeofence(
    override val taskId: Long,
    override val wayPointId: Long,
    latitude: Double,
    longitude: Double,
    radius: Float,
    transitionType: Int,
    isSilent: Boolean
) : BringgGeofence("task_${taskId}_waypoint_${wayPointId}_$transitionType", latitude, longitude, radius, transitionType, isSilent) {

    override val id: Long get() = taskId

    override fun isTaskGeofence(): Boolean = true
}
