/*
 * Implements TaskBroadcastAnalytics by turning each callback into a TaskBroadcastEvent with a
 * fixed event type. Each event goes to AnalyticsJobService.enqueueWork with the stored context.
 * The event time is taken when the event is built, so it matches the moment of the callback.
 */
package evlaria.analytics.task_broadcast

import android.content.Context
import evlaria.analytics.AnalyticsJobService
import evlaria.util.annotations.Mockable

@Mockable
class TaskBroadcastAnalyticsReporter(private val context: Context) :
    TaskBroadcastAnalytics {

    companion object {
        const val TAG = "TaskBroadcastAnalytics"
    }

    override fun onDisplayed(taskId: Long) {
        report(TaskBroadcastEvent(taskId, TaskBroadcastEvent.EVENT_TYPE_DISPLAYED))
    }

    override fun onAccepted(taskId: Long) {
        report(TaskBroadcastEvent(taskId, TaskBroadcastEvent.EVENT_TYPE_ACCEPT))
    }

    override fun onRejected(taskId: Long) {
        report(TaskBroadcastEvent(taskId, TaskBroadcastEvent.EVENT_TYPE_REJECT))
    }

    override fun onDismissed(taskId: Long) {
        report(TaskBroadcastEvent(taskId, TaskBroadcastEvent.EVENT_TYPE_DISMISS))
    }

    /**
     * All four callbacks go through this single method.
     */
    internal fun report(event: TaskBroadcastEvent) {
        AnalyticsJobService.enqueueWork(context, event)
    }
}
