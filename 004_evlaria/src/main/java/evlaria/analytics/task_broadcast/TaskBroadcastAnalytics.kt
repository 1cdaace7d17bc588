/*
 * Callbacks for when a task is displayed, accepted, rejected or dismissed, each keyed by taskId.
 */
package evlaria.analytics.task_broadcast

interface TaskBroadcastAnalytics {

    fun onDisplayed(taskId: Long)

    fun onAccepted(taskId: Long)

    fun onRejected(taskId: Long)

    fun onDismissed(taskId: Long)
}
