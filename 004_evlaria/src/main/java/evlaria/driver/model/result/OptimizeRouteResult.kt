/*
 * Outcome of a route optimization, which may also be reported as idle or in progress; an error
 * code is either set directly or mapped from an integer server code.
 */
package evlaria.driver.model.result

import evlaria.models.Task

sealed class OptimizeRouteResult {

    enum class ErrorCode {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        NO_RESULT,

        NO_ACCEPTED_TASKS,
        ONLY_ONE_TASK,
        OVER_QUOTA,
        OPTIMIZATION_SERVICE_NO_RESULT,
        OPTIMIZATION_SERVICE_UNAVAILABLE,

        GENERAL_SERVER_ERROR,
        UNKNOWN_SERVER_ERROR;

        companion object {
            /**
             * Maps a server's integer code to a constant; unlisted values such as 0 or 4 become
             * UNKNOWN_SERVER_ERROR, while 3 gives OVER_QUOTA.
             */
            internal fun remoteError(errorCode: Int): ErrorCode = when (errorCode) {
                1 -> NO_ACCEPTED_TASKS
                2 -> ONLY_ONE_TASK
                3 -> OVER_QUOTA
                5 -> OPTIMIZATION_SERVICE_NO_RESULT
                6 -> OPTIMIZATION_SERVICE_UNAVAILABLE
                100 -> GENERAL_SERVER_ERROR
                else -> UNKNOWN_SERVER_ERROR
            }
        }
    }

    data class Success(val taskList: List<Task>): OptimizeRouteResult()
    object OptimizationInProgress: OptimizeRouteResult()
    object Idle: OptimizeRouteResult()

    data class Error(val error: ErrorCode): OptimizeRouteResult() {
        /**
         * Builds an Error straight from a server code, so Error(6) holds
         * OPTIMIZATION_SERVICE_UNAVAILABLE.
         */
        internal constructor(errorCode: Int):
                this (error = ErrorCode.remoteError(errorCode))
    }
}
