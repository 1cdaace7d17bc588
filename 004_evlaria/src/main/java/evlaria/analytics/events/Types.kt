package evlaria.analytics.events

/**
 * The type ids of the analytics task events (the lock screen event uses 4).
 */
object Types {
    const val START_TASK_SUGGESTION_TYPE = 1
    const val START_TASK_REMINDER_TYPE = 2
    const val NEED_TO_LEAVE_TYPE = 3
    const val LOCK_SCREEN_TYPE = 4
    const val MAP_VIEW_TYPE = 5
    const val GEOFENCE_TIMELINE_TYPE = 6
}
