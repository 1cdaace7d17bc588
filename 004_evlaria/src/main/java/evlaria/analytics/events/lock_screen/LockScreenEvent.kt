/*
 * Builds a lock-screen analytics event on top of TaskEvent. It passes a fixed value of 4 and a new
 * empty JsonObject to the parent. Callers create it from a LockScreenEventData snapshot, then call
 * addExtraProperties with a LockScreenEventConfigProvider. That call writes the activity,
 * location, trigger and configuration values into extras; until it runs, the event carries none of
 * them.
 */
package evlaria.analytics.events.lock_screen

import com.google.gson.JsonObject
import evlaria.analytics.TaskEvent
import evlaria.util.annotations.Mockable

@Mockable
class LockScreenEvent(
    val data: LockScreenEventData,
    taskId: Long?,
    wayPointId: Long?,
    action: Int,
    actionTimestamp: Long,
    applicationState: Int,
    trigger: Int
) : TaskEvent(
    taskId,
    wayPointId,
    4,
    action,
    actionTimestamp,
    applicationState,
    trigger,
    JsonObject()
) {

    /**
     * For events with no task context, this passes null for both taskId and wayPointId to the
     * primary constructor.
     */
    constructor(
        data: LockScreenEventData,
        action: Int,
        actionTimestamp: Long,
        applicationState: Int,
        trigger: Int
    ) : this(data, null, null, action, actionTimestamp, applicationState, trigger)

    /**
     * The config getters are read anew on every call, while the data values come from the snapshot
     * taken when data was built.
     */
    fun addExtraProperties(config: LockScreenEventConfigProvider) {
        // The three location keys are all skipped when no last location is known, so consumers
        // must treat them as optional.
        data.lastLocation?.let {
            extras.addProperty(PARAM_NAME_LOCATION_ACCURACY, it.accuracy)  // Float
            extras.addProperty(PARAM_NAME_LOCATION_SPEED, it.speed)        // Float
            extras.addProperty(PARAM_NAME_LOCATION_TIME, it.time)          // Long
        }

        extras.addProperty(PARAM_NAME_CURRENT_ACTIVITY, data.currentActivity)
        extras.addProperty(PARAM_NAME_CURRENT_ACTIVITY_CONFIDENCE, data.currentActivityConfidence)
        extras.addProperty(PARAM_NAME_PREVIOUS_ACTIVITY, data.previousActivity)
        extras.addProperty(
            PARAM_NAME_PREVIOUS_ACTIVITY_CONFIDENCE,
            data.previousActivityConfidence
        )

        // Both null and an empty string leave triggered_by absent.
        data.triggeredBy?.let {
            if (it.isNotEmpty()) {
                extras.addProperty(PARAM_NAME_TRIGGERED_BY, it)
            }
        }

        extras.addProperty(
            "display_lock_screen_while_driving",
            config.shouldLockScreenDisplayedWhileDriving()
        )

        extras.addProperty(
            "enable_updating_activity_recognition_interval_to_min_while_charging",
            config.isUpdatingActivityRecognitionIntervalToMinWhileChargingEnabled
        )

        // Added as a nested JSON object rather than a primitive property.
        extras.add("parking_detector", config.parkingDetectorConfigurationAsJson)
    }

    companion object {
        /**
         * Codes for the action argument, 1 through 5.
         */
        const val ACTION_UNLOCK = 1
        const val ACTION_KEEP_LOCKED = 2
        const val ACTION_NOT_DRIVING = 3
        const val ACTION_BACK_BUTTON = 4
        const val ACTION_DISMISS = 5

        const val PARAM_NAME_CURRENT_ACTIVITY = "current_activity"
        const val PARAM_NAME_CURRENT_ACTIVITY_CONFIDENCE = "current_activity_confidence"
        const val PARAM_NAME_LAST_TIME_ACTIVITY_CHANGED = "last_time_activity_changed"
        const val PARAM_NAME_PREVIOUS_ACTIVITY = "previous_activity"
        const val PARAM_NAME_PREVIOUS_ACTIVITY_CONFIDENCE = "previous_activity_confidence"
        const val PARAM_NAME_TIME_PREVIOUS_ACTIVITY_CHANGED = "time_previous_activity_changed"
        const val PARAM_NAME_LAST_MOVING_ACTIVITY = "last_moving_activity"
        const val PARAM_NAME_LAST_TIME_MOVING_ACTIVITY_CHANGED =
            "last_time_moving_activity_changed"

        /**
         * Keys that addExtraProperties fills from lastLocation.
         */
        const val PARAM_NAME_LOCATION_ACCURACY = "location_accuracy"     // Float
        const val PARAM_NAME_LOCATION_SPEED = "location_speed"           // Float
        const val PARAM_NAME_LOCATION_TIME = "location_time"             // Long

        const val PARAM_NAME_TRIGGERED_BY = "triggered_by"
    }
}
