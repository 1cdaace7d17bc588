package evlaria.content.tasks

import evlaria.content.ResultCallback
import evlaria.driver.model.result.MassTaskRemoveResult
import evlaria.models.CancellationReason

interface OnTasksRemovedEventListener {

    /**
     * Called when an event to remove tasks is received.
     *
     * @param taskIds             array of tasks ids
     * @param cancellationReason  reason for tasks cancellation or null
     * @param callback            callback for result
     */
    fun onTaskRemovedEvent(taskIds: LongArray,
                           cancellationReason: CancellationReason?,
                           callback: ResultCallback<MassTaskRemoveResult>)
}
