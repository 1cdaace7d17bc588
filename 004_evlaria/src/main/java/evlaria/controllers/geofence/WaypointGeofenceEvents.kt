/*
 * Filters raw waypoint geofence transitions and republishes the accepted ones as one-shot events
 * on a LiveData stream, with their task and waypoint looked up from TaskProvider. Each of the
 * three transition callbacks first runs isTransitionValid. It checks shift state, that the
 * waypoint exists locally and is not done, the auto check-in or checkout flag, how far the
 * waypoint lies from the triggering position, and cluster membership. Only transitions that pass
 * every check and still resolve locally are posted, so observers of geofenceEvents see nothing for
 * rejected ones.
 */
package evlaria.controllers.geofence

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import evlaria.location.geofence.GeofenceStateListener
import evlaria.location.geofence.WayPointTransitionData
import evlaria.logging.BringgLog
import evlaria.logging.LogTag.GEOFENCE_TRIGGERED
import evlaria.providers.ConfigProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskProvider
import evlaria.util.LocationUtil
import evlaria.util.event.Event

class WaypointGeofenceEvents(
        private val configProvider: ConfigProvider,
        private val shiftStateProvider: ShiftStateProvider,
        private val taskProvider: TaskProvider) : GeofenceStateListener {

    /**
     * Written only inside this class; outside code reads it through the read-only geofenceEvents
     * view.
     */
    private val mutableGeofenceEvents = MutableLiveData<Event<WayPointGeofenceEvent>>()

    /**
     * Event observer wrapper of [WayPointGeofenceEvent].
     * The caller can consume the geofence event at most one time.
     */
    val geofenceEvents: LiveData<Event<WayPointGeofenceEvent>> = mutableGeofenceEvents

    override fun onEnterTransition(transitionData: WayPointTransitionData) {
        BringgLog.info(GEOFENCE_TRIGGERED, "handling enter transition for taskId=${transitionData.taskId}, waypointId=${transitionData.waypointId}")

        if (!isTransitionValid(transitionData)) return

        val task = taskProvider.getTaskById(transitionData.taskId)
        val waypoint = task?.getWayPointById(transitionData.waypointId)
        if (task == null || waypoint == null) {
            BringgLog.error(GEOFENCE_TRIGGERED, "invalid enter transition - waypoint not found locally, transition=$transitionData")
            return
        }
        // postValue may be called from any thread and delivers on the main thread; if several
        // transitions are posted before delivery, observers receive only the last one.
        mutableGeofenceEvents.postValue(Event(WayPointGeofenceEvent(transitionData, task, waypoint)))
    }

    override fun onExitTransition(transitionData: WayPointTransitionData) {
        if (!isTransitionValid(transitionData)) return

        BringgLog.info(GEOFENCE_TRIGGERED, "handling exit transition for taskId=${transitionData.taskId}, waypointId=${transitionData.waypointId}")

        val task = taskProvider.getTaskById(transitionData.taskId)
        val waypoint = task?.getWayPointById(transitionData.waypointId)
        if (task == null || waypoint == null) {
            BringgLog.error(GEOFENCE_TRIGGERED, "invalid enter transition - waypoint not found locally, transition=$transitionData")
            return
        }
        mutableGeofenceEvents.postValue(Event(WayPointGeofenceEvent(transitionData, task, waypoint)))
    }

    /**
     * Transition alerts are neither enter nor exit, so in isTransitionValid they skip both auto
     * flag checks and are measured against the checkout radius.
     */
    override fun onTransitionAlertAvailable(transitionData: WayPointTransitionData) {
        if (!isTransitionValid(transitionData)) return

        BringgLog.info(GEOFENCE_TRIGGERED, "handling enter transition for taskId=${transitionData.taskId}, waypointId=${transitionData.waypointId}")

        val task = taskProvider.getTaskById(transitionData.taskId)
        val waypoint = task?.getWayPointById(transitionData.waypointId)
        if (task == null || waypoint == null) {
            BringgLog.error(GEOFENCE_TRIGGERED, "invalid enter transition - waypoint not found locally, transition=$transitionData")
            return
        }
        mutableGeofenceEvents.postValue(Event(WayPointGeofenceEvent(transitionData, task, waypoint)))
    }

    /**
     * Validate if transition data is valid or should be ignored.
     * @return `true` if the transition is valid, `false` otherwise.
     */
    fun isTransitionValid(transitionData: WayPointTransitionData): Boolean {

        // Checked first, so no task lookup happens while the user is off shift.
        if (!shiftStateProvider.isOnShift()) {
            BringgLog.error(GEOFENCE_TRIGGERED, "ignoring transition data - user is off shift, transitionData=$transitionData")
            return false
        }

        val task = taskProvider.getTaskById(transitionData.taskId)
        val waypoint = task?.getWayPointById(transitionData.waypointId)

        if (task == null || waypoint == null) {
            BringgLog.error(GEOFENCE_TRIGGERED, "ignoring transition data - waypoint not found locally, data=$transitionData, task=$task, waypoint=$waypoint")
            return false
        }

        // Ignore on waypoint that was already performed
        if (waypoint.isDone) {
            // Done waypoints are rejected before the auto flags are read, so a finished waypoint
            // is ignored for every transition kind.
            BringgLog.error(GEOFENCE_TRIGGERED, "ignoring transition data - waypoint already done, data=$transitionData, task=$task, waypoint=$waypoint")
            return false
        }

        // Ignore transition based on current waypoint configuration
        if (transitionData.isEnterTransition && waypoint.isAutoCheckIn == false) {
            // Only a flag that compares equal to false rejects here, and only the flag matching
            // the transition direction is checked.
            BringgLog.error(GEOFENCE_TRIGGERED, "ignoring transition data - waypoint disallow transition, data=$transitionData, task=$task, waypoint=$waypoint")
            return false
        } else if (transitionData.isExitTransition && waypoint.isAutoCheckout == false) {
            BringgLog.error(GEOFENCE_TRIGGERED, "ignoring transition data - waypoint disallow transition, data=$transitionData, task=$task, waypoint=$waypoint")
            return false
        }

        val geofenceRadius = if (transitionData.isEnterTransition) {
            configProvider.configuration.checkInGeofenceRadius
        } else {
            configProvider.configuration.checkoutGeofenceRadius
        }

        // Ignore waypoint position has change
        val geofenceDistanceThreshold = geofenceRadius
        // Rejects when the stored waypoint position lies farther from the transition position than
        // the radius; with a radius of 100 and a distance of 150 it is ignored, while a distance
        // of exactly 100 passes because the test is strictly greater.
        if (LocationUtil.distanceBetween(waypoint.lat, waypoint.lng, transitionData.latitude, transitionData.longitude) > geofenceDistanceThreshold) {
            BringgLog.error(GEOFENCE_TRIGGERED, "ignoring transition data - waypoint location changed, data=$transitionData, waypoint=$waypoint")
            return false
        }

        // Ignore waypoint triggers which belong to a cluster task.
        for (clusterTask in taskProvider.taskList.filter { it.isCluster }){
            // Every cluster task is searched by waypoint id alone, regardless of
            // transitionData.taskId, so a waypoint found in any cluster task is rejected,
            // including when the transition's own task is a cluster.
            if (clusterTask.getWayPointById(transitionData.waypointId) != null) {
                BringgLog.info(GEOFENCE_TRIGGERED, "waypoint is part of un-finished cluster task, taskId=${transitionData.taskId}, waypointId=${transitionData.waypointId}, clusterTask=$clusterTask")
                return false
            }
        }

        // Reached only when every check passed; the callers then look the task and waypoint up
        // again before posting.
        return true
    }

}
