/*
 * A one-thread scheduled executor that drops cancelled tasks from its queue right away.
 */
package evlaria.executors

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor

class CancellableSingleThreadExecutor : ScheduledThreadPoolExecutor(1) {
    init {
        removeOnCancelPolicy = true
    }

    fun cancel(scheduled: ScheduledFuture<*>?) {
        // Null, finished or already cancelled futures are skipped. cancel(true) may interrupt a
        // task that is running.
        scheduled?.takeIf { !it.isDone && !it.isCancelled }?.cancel(true)
    }
}
