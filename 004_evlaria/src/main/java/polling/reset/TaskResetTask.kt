package polling.reset

import evlaria.content.polling.SdkTaskFetcher

/**
 * Drops the stored tasks when the server's answer held no task list while none are in memory,
 * so the next start does not bring back tasks the server no longer lists.
 */
internal class TaskResetTask(
        private val fetcher: SdkTaskFetcher
) : Runnable {

    override fun run() {
        fetcher.tasksStorage.removeTasks(fetcher.tasksStorage.existingTaskIds.keys)
    }
}
