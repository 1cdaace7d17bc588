/*
 * Records a check-in or check-out at a waypoint as a geofence timeline event, always with
 * application state 0 and a manual trigger. After construction, the caller passes the timeline,
 * distance and configuration to addExtraProperties. That method copies them into the inherited
 * extras, so they appear in toJson and in parcels.
 */
package evlaria.analytics.events

import com.google.gson.JsonObject
import evlaria.analytics.TaskEvent
import evlaria.analytics.TaskEvent.Companion.Triggers
import evlaria.analytics.TaskEvent.Companion.Types
import evlaria.location.geofence.GeofenceTimeline
import evlaria.models.configuration.Configuration
import evlaria.util.annotations.Mockable

@Mockable
open class GeofenceTimelineEvent(
    taskId: Long,
    wayPointId: Long,
    action: Int,
    actionTimestamp: Long
) : TaskEvent(
    taskId,
    wayPointId,
    Types.GEOFENCE_TIMELINE_TYPE,
    action,
    actionTimestamp,
    0,
    Triggers.MANUAL,
    JsonObject()
) {

    /**
     * Action codes 1 and 2 select which auto-check settings addExtraProperties records. The
     * PARAM_NAME values are the extras keys.
     */
    companion object {
        const val ACTION_CHECK_IN = 1
        const val ACTION_CHECK_OUT = 2
        const val PARAM_NAME_GEOFENCE_HANDLED_TS = "geofence_handled_ts"
        const val PARAM_NAME_SMART_ALERT_TRIGGERED_TS = "smart_alert_triggered_ts"
        const val PARAM_NAME_DISTANCE_TO_WAY_POINT = "distance_to_way_point"
        const val PARAM_NAME_USER_ACTION_TRIGGER = "user_action_trigger"
        const val PARAM_NAME_CURRENT_TRIGGER_ACTION_TYPE = "current_trigger_action_type"
        const val PARAM_NAME_ORIGINAL_TRIGGER_ACTION_TYPE = "current_original_action_type"
        const val PARAM_NAME_TOTAL_ALGORITHM_RUN = "total_algorithm_run"
    }

    /**
     * Must run before toJson or writeToParcel for these values to be included, since extras is
     * only read at those points.
     */
    open fun addExtraProperties(
        userActionTrigger: Int,
        geofenceTimeline: GeofenceTimeline,
        distanceToWayPoint: Float,
        config: Configuration
    ) {
        // Only check-in and check-out get the action-specific configuration keys. Any other action
        // code receives just the shared keys below.
        if (action == ACTION_CHECK_IN) {
            extras.addProperty("automatic_checkin", config.autoCheckInType)

            extras.addProperty(
                "should_report_geofence_handled_time_when_checkin_is_done_by_user",
                config.featureFlags.shouldReportGeofenceHandledTimeWhenCheckInIsDoneByUser()
            )
        } else if (action == ACTION_CHECK_OUT) {
            extras.addProperty("automatic_checkout", config.autoCheckoutType)

            extras.addProperty(
                "should_report_geofence_handled_time_when_checkout_is_done_by_user",
                config.featureFlags.shouldReportGeofenceHandledTimeWhenCheckOutIsDoneByUser()
            )
        }

        // Each addProperty replaces an existing key, so calling this method again overwrites
        // earlier values instead of duplicating them.
        extras.addProperty(
            PARAM_NAME_USER_ACTION_TRIGGER,
            userActionTrigger
        )

        extras.addProperty(
            PARAM_NAME_GEOFENCE_HANDLED_TS,
            geofenceTimeline.handledTs
        )

        extras.addProperty(
            PARAM_NAME_SMART_ALERT_TRIGGERED_TS,
            geofenceTimeline.smartAlertTriggeredTs
        )

        extras.addProperty(
            PARAM_NAME_CURRENT_TRIGGER_ACTION_TYPE,
            geofenceTimeline.currentTriggerActionType
        )

        extras.addProperty(
            PARAM_NAME_ORIGINAL_TRIGGER_ACTION_TYPE,
            geofenceTimeline.originalTriggerActionType
        )

        extras.addProperty(
            PARAM_NAME_TOTAL_ALGORITHM_RUN,
            geofenceTimeline.totalAlgorithmRun
        )

        // The float distance is stored as a JSON number in whatever unit the caller supplies.
        extras.addProperty(
            PARAM_NAME_DISTANCE_TO_WAY_POINT,
            distanceToWayPoint
        )
    }
}
