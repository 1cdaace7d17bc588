package evlaria.tasks

/**
 * Outcome of an update operation: success, or the error that stopped it.
 */
data class UpdateOperationResult(val error: Error? = null) {

    val isSuccess: Boolean get() = error == null

    enum class Error {
        TASK_NOT_FOUND,
        WAYPOINT_NOT_FOUND,
        SERVER_REQUEST_FAILED
    }

    companion object {
        @JvmField
        val success = UpdateOperationResult()

        @JvmStatic
        fun error(error: Error) = UpdateOperationResult(error)
    }
}
