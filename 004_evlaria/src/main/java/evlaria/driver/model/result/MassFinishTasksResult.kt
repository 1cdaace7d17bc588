/*
 * Holds the finished and failed task ids from a mass finish, plus an optional error.
 */
package evlaria.driver.model.result

import evlaria.util.annotations.Mockable

@Mockable
data class MassFinishTasksResult(
        val successfullyFinished: List<Long>,
        val failedToFinish: List<Long>,
        val error: Error? = null
) {
    /**
     * False if any id failed, even when no error is set.
     */
    val success get() = error == null && failedToFinish.isEmpty()

    enum class Error {
        NOT_LOGGED_IN,
        NOT_ONLINE
    }
}
