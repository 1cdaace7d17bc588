/*
 * Builds need-to-leave events for a task and waypoint, passing the caller-supplied application
 * state and trigger through to TaskEvent under the need-to-leave type.
 */
package evlaria.analytics.events

import com.google.gson.JsonObject
import evlaria.analytics.TaskEvent
import evlaria.analytics.TaskEvent.Companion.Types

open class NeedToLeaveEvent(
    taskId: Long,
    wayPointId: Long,
    action: Int,
    actionTimestamp: Long,
    applicationState: Int,
    trigger: Int
) : TaskEvent(
    taskId = taskId,
    wayPointId = wayPointId,
    type = Types.NEED_TO_LEAVE_TYPE,
    action = action,
    actionTimestamp = actionTimestamp,
    applicationState = applicationState,
    trigger = trigger,
    extras = JsonObject()
) {
    companion object {
        const val START = 1
        const val SNOOZE = 2
    }

    /**
     * Stores the flag as a boolean JSON value in extras. A repeated call replaces it.
     */
    open fun addExtraProperties(forbidDriverConfigureNeedToLeaveAlerts: Boolean) {
        extras.addProperty("forbid_driver_configure_need_to_leave_alerts", forbidDriverConfigureNeedToLeaveAlerts)
    }
}
