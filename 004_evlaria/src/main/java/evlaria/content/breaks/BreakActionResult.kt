/*
 * Wraps a break action's outcome: a null error means success, otherwise the enum says why the
 * action was refused.
 */
package evlaria.content.breaks

data class BreakActionResult(val error: Error? = null) {
    val isSuccessful get() = error == null

    internal companion object { internal val success = BreakActionResult() }

    enum class Error {
        NOT_ONLINE,
        BREAK_NOT_FOUND,
        ALREADY_ON_A_BREAK,
        ALREADY_STARTED,
        ALREADY_ENDED,
        BREAK_NOT_STARTED
    }
}
