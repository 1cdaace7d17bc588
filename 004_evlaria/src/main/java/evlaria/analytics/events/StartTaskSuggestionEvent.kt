/*
 * Builds start-task suggestion events whose action is start or dismiss, with the auto-start
 * setting recorded in extras.
 */
package evlaria.analytics.events

import com.google.gson.JsonObject
import evlaria.analytics.TaskEvent
import evlaria.analytics.TaskEvent.Companion.Types

open class StartTaskSuggestionEvent(
    taskId: Long,
    wayPointId: Long,
    action: Int,
    actionTimestamp: Long,
    applicationState: Int,
    trigger: Int
) : TaskEvent(
    taskId,
    wayPointId,
    Types.START_TASK_SUGGESTION_TYPE,
    action,
    actionTimestamp,
    applicationState,
    trigger,
    JsonObject()
) {
    companion object {
        const val ACTION_START = 1
        const val ACTION_DISMISS = 2
    }

    /**
     * Writes automatic_start, the same key StartTaskReminderEvent uses, replacing any earlier
     * value.
     */
    open fun addExtraProperties(
            autoStart: Int
    ) {
        extras.addProperty("automatic_start", autoStart)
    }
}
