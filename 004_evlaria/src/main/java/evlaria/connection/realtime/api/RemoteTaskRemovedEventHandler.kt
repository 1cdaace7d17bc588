/*
 * Declares callbacks for removing one task by id or several tasks with a shared reason.
 */
package evlaria.connection.realtime.api

import evlaria.models.CancellationReason

internal interface RemoteTaskRemovedEventHandler {
    fun onTaskRemovedEvent(taskId: Long)

    fun onMassRemove(taskIds: LongArray, cancellationReason: CancellationReason?)
}
