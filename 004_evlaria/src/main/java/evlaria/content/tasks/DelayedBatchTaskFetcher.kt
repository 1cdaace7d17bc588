/*
 * Collects positive task ids and, two seconds after the latest change, sends every pending id that
 * is not postponed to the BatchTaskFetcher in one call. Each add or cancel, and each postpone that
 * touches a pending id, cancels and restarts the single timer, so bursts of ids merge into one
 * request. Postponed ids are skipped by that run and then re-added through fetchTasksDelayed,
 * which starts a new delay.
 */
package evlaria.content.tasks

import evlaria.content.polling.BatchTaskFetcher
import evlaria.executors.CancellableSingleThreadExecutor
import evlaria.logging.BringgLog

import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Accumulates ids of tasks and fetches them in a batch after a short delay.
 * Postponed ids are left out of the batch and scheduled again.
 */
internal class DelayedBatchTaskFetcher(private val taskFetcher: BatchTaskFetcher) {

    private val tag = "TaskFetchHandler"

    /**
     * Copy-on-write sets let the scheduled task iterate while other threads add or remove ids.
     */
    internal val pendingTaskIds = CopyOnWriteArraySet<Long>()
    private val postponedTaskIds = CopyOnWriteArraySet<Long>()

    private val executor = CancellableSingleThreadExecutor()

    private var scheduledFuture: ScheduledFuture<*>? = null

    /**
     * Adds the positive task ids for a delayed batch get tasks request.
     */
    fun fetchTasksDelayed(taskIds: Collection<Long>) {

        val ids = ArrayList<Long>()

        for (taskId in taskIds) {
            // Ids of zero or below are dropped; for example, [5, 0, -3] adds only 5.
            if (taskId > 0) {
                ids.add(taskId)
            }
        }

        pendingTaskIds.addAll(ids)
        // An id that is added again stops being postponed, so the next batch includes it.
        postponedTaskIds.removeAll(pendingTaskIds)

        scheduleDelayedFetch()
    }

    fun cancel(taskId: Long) {

        pendingTaskIds.remove(taskId)
        postponedTaskIds.remove(taskId)

        scheduleDelayedFetch()
    }

    fun cancel(taskIds: Collection<Long>) {

        pendingTaskIds.removeAll(taskIds)
        postponedTaskIds.removeAll(taskIds)

        scheduleDelayedFetch()
    }

    fun postpone(taskIds: Collection<Long>) {

        BringgLog.info(tag, "added pending task, pendingIds=" + postponedTaskIds + ", taskIds=" + taskIds)

        postponedTaskIds.addAll(taskIds)

        // The timer restarts only if one of these ids is currently pending; otherwise the existing
        // schedule stands.
        if (pendingTaskIds.any { it in taskIds }) {
            scheduleDelayedFetch()
        }
    }

    @Synchronized
    fun cancelAll() {
        if (scheduledFuture != null && !scheduledFuture!!.isCancelled && !scheduledFuture!!.isDone) {
            // cancel(true) may interrupt a batch that is already running.
            scheduledFuture!!.cancel(true)
        }

        pendingTaskIds.clear()
        postponedTaskIds.clear()
    }

    @Synchronized
    private fun scheduleDelayedFetch() {

        if (scheduledFuture != null && !scheduledFuture!!.isCancelled && !scheduledFuture!!.isDone) {
            scheduledFuture!!.cancel(true)
        }

        if (!pendingTaskIds.isEmpty()) {

            val message = "set delayed batch get for tasks=$pendingTaskIds"
            scheduledFuture = executor.schedule({
                try {
                    // A snapshot keeps the skipped set and the re-queued set identical even if
                    // postpone runs meanwhile.
                    val postponedTaskIdsCopy = HashSet(postponedTaskIds)

                    val ids = ArrayList<Long>()

                    for (taskId in pendingTaskIds) {
                        if (taskId > 0 && !postponedTaskIdsCopy.contains(taskId)) {
                            ids.add(taskId)
                        }
                    }

                    val requestedIds = ids.toHashSet()

                    if (requestedIds.isNotEmpty()) {
                        taskFetcher.batchGetTasks(requestedIds)
                    }

                    if (postponedTaskIdsCopy.isNotEmpty()) {
                        // Re-adding the postponed ids moves them back to pending and schedules
                        // another two-second wait.
                        fetchTasksDelayed(postponedTaskIdsCopy)
                    }

                } catch (e: Throwable) {
                    // a failed batch fetch is ignored
                }
            }, 2, TimeUnit.SECONDS)
        }
    }
}
