package evlaria.driver.model.result

import evlaria.models.Task

/**
 * Result returned when attempting to create a group task.
 */
sealed class CreateGroupTaskResult {
    /**
     * Possible error codes that can occur when attempting to create a group task.
     */
    enum class ErrorCode {
        /**
         * There is no login session for the driver.
         */
        NOT_LOGGED_IN,

        /**
         * The driver is not online.
         */
        NOT_ONLINE,

        /**
         * Generic grouping failure.
         */
        GROUPING_FAILED,

        /**
         * The user is not allowed to perform this action.
         */
        USER_NOT_ALLOWED,

        /**
         * Invalid task ids are provided.
         */
        INVALID_TASK_IDS,

        /**
         * Invalid task state.
         */
        INVALID_TASK_STATUS,

        /**
         * Any other server response code.
         */
        SERVER_ERROR;

        /**
         * Internal, so the numeric server codes never reach SDK callers; they only see the mapped
         * enum value.
         */
        internal companion object {
            // Maps a server response code to an error code.
            internal fun from(responseCode: Int): ErrorCode =
                when (responseCode) {
                    // Only these three codes get a specific error. NOT_LOGGED_IN, NOT_ONLINE and
                    // GROUPING_FAILED are never produced by this mapping.
                    1 -> USER_NOT_ALLOWED
                    2 -> INVALID_TASK_STATUS
                    // Codes 0 and 3 are not listed, so they fall to SERVER_ERROR along with every
                    // other unmatched code, including negatives.
                    4 -> INVALID_TASK_IDS
                    else -> SERVER_ERROR
                }
        }
    }

    /**
     * Data class wrapping the success response when attempting to create a group task.
     *
     * @param task The generated group task.
     */
    data class Success (
        val task: Task
    ): CreateGroupTaskResult()

    /**
     * Data class wrapping the error response when attempting to create a group task.
     *
     * @param error Represents an error code.
     * @param errorMessage Represents a human readable error message.
     */
    data class Error (
        val error: ErrorCode,
        val errorMessage: String? = null
    ): CreateGroupTaskResult()
}
