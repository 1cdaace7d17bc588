package evlaria.content.polling

import androidx.lifecycle.LiveData
import evlaria.connection.http.callbacks.FetchFutureTasksCallback
import evlaria.customer.FetchTaskCallback
import evlaria.models.tasks.PendingTasksData

/**
 * Brings the driver's tasks from the server into the local task store.
 */
internal interface TaskFetcher {
    fun getPendingTasksLiveData(): LiveData<PendingTasksData>

    /** Fetches the open tasks unless the polling rules hold the request back. */
    fun retrieveTasksIfAllowed()

    fun getOpenTasks()

    /** Fetches the open tasks after a random delay, so reconnecting devices spread out. */
    fun getOpenTasksSplayed()

    fun fetchTasks(taskIds: Collection<Long>)

    fun fetchTask(taskId: Long)

    fun fetchTask(taskId: Long, callback: FetchTaskCallback)

    fun fetchBroadcastTask(taskId: Long)

    fun getFutureTasks(callback: FetchFutureTasksCallback)

    fun setOnTaskLoadedListener(onTaskLoadedListener: OnTaskLoadedListener?)

    fun clear()
}
