package evlaria.util.ext

/**
 * Invokes the block up to [times] + 1 times until it returns a non-null value.
 * Exceptions thrown by the block count as a failed attempt.
 */
internal fun <T> (() -> T).retry(times: Int): T? {
    var result: T? = null
    var i = 0
    // The condition never changes inside the loop. Exit happens when i reaches times, so a
    // negative times returns null without ever invoking the block.
    while (times >= 0) {
        try {
            val value = invoke()
            result = value
            if (value != null) {
                return value
            }
        } catch (ignored: Exception) {
            // a failed attempt is simply retried
        }
        if (i == times) {
            return result
        }
        i++
    }
    return result
}
