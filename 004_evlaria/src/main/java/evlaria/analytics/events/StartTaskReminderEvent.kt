/*
 * Builds start-task reminder events, whose action is the start, view-order or dismiss code, and
 * lets the caller attach reminder settings to the extras.
 */
package evlaria.analytics.events

import com.google.gson.JsonObject
import evlaria.analytics.TaskEvent
import evlaria.analytics.TaskEvent.Companion.Types

open class StartTaskReminderEvent(
    taskId: Long,
    wayPointId: Long,
    action: Int,
    actionTimestamp: Long,
    applicationState: Int,
    trigger: Int
) : TaskEvent(
    taskId,
    wayPointId,
    Types.START_TASK_REMINDER_TYPE,
    action,
    actionTimestamp,
    applicationState,
    trigger,
    JsonObject()
) {
    companion object {
        const val ACTION_START = 1
        const val ACTION_VIEW_ORDER = 2
        const val ACTION_DISMISS = 3
    }

    /**
     * Both values are written as JSON numbers. Call this before toJson or parceling so they are
     * included.
     */
    open fun addExtraProperties(
            timeToReminderBeforeStartTask: Int,
            autoStart: Int,
    ) {
        extras.addProperty("time_to_remind_before_start_task", timeToReminderBeforeStartTask)
        extras.addProperty("automatic_start", autoStart)
    }
}
