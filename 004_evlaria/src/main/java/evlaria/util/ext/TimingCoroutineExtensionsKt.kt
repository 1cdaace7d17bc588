/*
 * Builds a new output channel from a source channel by running a producer coroutine in the
 * caller's coroutine context plus the given context. Debounce forwards only elements followed by a
 * quiet gap of wait ms. Throttle forwards the first element of each wall-clock window and drops
 * the rest.
 */
package evlaria.util.ext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/** Emits an element only after [wait] ms have passed without a newer one arriving. */
@ExperimentalCoroutinesApi
@JvmOverloads
suspend fun <T> ReceiveChannel<T>.debounce(
    wait: Long,
    context: CoroutineContext = Dispatchers.Default,
): ReceiveChannel<T> = CoroutineScope(coroutineContext + context).run {
    produce {
        var debounceJob: Job? = null
        consumeEach { element ->
            debounceJob?.cancel()
            // Cancelling the pending job first means elements at 0 and 50 ms with wait 100 yield
            // only the second, sent at 150 ms.
            debounceJob = launch {
                delay(wait)
                send(element)
            }
        }
        // After the source closes, this waits for the last pending send so the final element is
        // still emitted.
        debounceJob?.join()
    }
}

/** Emits an element, then drops every following one for [wait] ms. */
@ExperimentalCoroutinesApi
@JvmOverloads
suspend fun <T> ReceiveChannel<T>.throttle(
    wait: Long,
    context: CoroutineContext = Dispatchers.Default,
): ReceiveChannel<T> = CoroutineScope(coroutineContext + context).run {
    produce {
        // Starting at zero lets the first element through immediately.
        var nextAllowedTimeMillis = 0L
        consumeEach { element ->
            val currentTimeMillis = System.currentTimeMillis()
            // With wait 100, elements at t, t+40 and t+120 pass as first and third.
            if (currentTimeMillis >= nextAllowedTimeMillis) {
                nextAllowedTimeMillis = currentTimeMillis + wait
                send(element)
            }
        }
    }
}
