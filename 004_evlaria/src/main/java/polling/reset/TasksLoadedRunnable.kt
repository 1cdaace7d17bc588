/*
 * Reloads all stored tasks and keeps only those the current configuration allows. It hands them,
 * with the stored breaks, to the memory updater, then reports each one to the load listener.
 */
package polling.reset

import evlaria.content.polling.SdkTaskFetcher
import evlaria.models.tasks.Task

internal class TasksLoadedRunnable(
        private val fetcher: SdkTaskFetcher
) : Runnable {

    override fun run() {
        val allTasks = fetcher.tasksStorage.getTasks()
        val tasks = mutableListOf<Task>()
        for (task in allTasks) {
            if (fetcher.configProvider.configuration.isAllowed(task)) {
                tasks.add(task)
            }
        }
        // The breaks are copied with toList, so the updater receives a snapshot list.
        fetcher.taskMemoryUpdater.onTaskListUpdated(tasks, fetcher.breaksStorage.breaks.toList())
        tasks.forEach {
            // Listener calls happen after the memory update, and they are skipped when no listener
            // is set.
            fetcher.taskLoadedListener?.onTaskLoadedFromDb(it)
        }
    }

}
