/*
 * Rebuilds the map from scratch on each update.
 */
package evlaria.content.tasks

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import evlaria.connection.realtime.api.RemoteTaskRemovedEventHandler
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.models.CancellationReason
import evlaria.models.tasks.Task
import evlaria.notifications.RemoteTaskEventsCallback
import evlaria.providers.TaskProvider
import evlaria.util.annotations.Mockable

/**
 * receive remote events regarding task removal and propagates them to driver application.
 *
 * 1. receive remote event.
 * 2. cancel existing task.
 * 3. propagate the result to driver application.
 */
@Mockable
internal class TaskRemovedEventHandler(
    private val taskProvider: TaskProvider,
    private val taskEventsCallback: RemoteTaskEventsCallback
) : RemoteTaskRemovedEventHandler {

    /**
     * Holds every task canceled so far, across calls, until removeFromCancelledTasksMap drops it.
     */
    private val canceledTasksMap: MutableMap<Long, CanceledTask> = mutableMapOf()
    private val canceledTasksLiveData: MutableLiveData<Map<Long, CanceledTask>> = MutableLiveData(canceledTasksMap)

    val canceledTasks: LiveData<Map<Long, CanceledTask>>
        get() = canceledTasksLiveData

    override fun onTaskRemovedEvent(taskId: Long) {
        // A single removal carries no cancellation reason.
        onMassRemove(longArrayOf(taskId), null)
    }

    override fun onMassRemove(taskIds: LongArray, cancellationReason: CancellationReason?) {
        // For ids [0, 5, 5, 7], filtering gives [5, 5, 7] and distinct gives [5, 7]. If task 7 is
        // not in memory or is not available, only task 5 is canceled.
        val cancelledTasks = taskIds
            .filter { it > 0 }
            .distinct()
            .mapNotNull { taskId -> taskProvider.getTaskById(taskId) }
            .filter { it.isAvailable() }
            .also { tasks ->
                if (tasks.isEmpty()) {
                    BringgLog.info(
                        LogTag.TASK_CANCEL,
                        "task cancel - tasks no longer exists in memory: taskIds=${taskIds.contentToString()}"
                    )
                    // This returns from onMassRemove itself, so no callback fires and nothing is
                    // posted.
                    return
                }
            }
            .apply {
                forEach { task ->
                    task.cancel()
                    canceledTasksMap[task.id] = CanceledTask(task, cancellationReason)
                }
            }
        // This lists the whole accumulated map, not only the tasks canceled in this call.
        val removedTasks = canceledTasksMap.values.toList()
        BringgLog.info(LogTag.TASK_CANCEL, "task cancel - removed tasks from memory removedTasks=${removedTasks.size}, tasks=$removedTasks")
        // The callback receives only this call's canceled tasks.
        taskEventsCallback.onMassRemoveEventFromRemote(cancelledTasks, cancellationReason)

        // update list
        canceledTasksLiveData.postValue(LinkedHashMap(canceledTasksMap))
    }

    fun removeFromCancelledTasksMap(taskId: Long) {
        // Posts only when an entry was actually removed, which avoids empty updates for unknown
        // ids.
        if (canceledTasksMap.remove(taskId) != null) {
            canceledTasksLiveData.postValue(LinkedHashMap(canceledTasksMap))
        }
    }
}
