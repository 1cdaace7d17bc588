/*
 * Models taking ownership of a task as either a Success holding the task or an Error holding a
 * code and an optional server message, with ErrorCode.fromCode turning a numeric response code
 * into that code.
 */
package evlaria.driver.model.result

import evlaria.models.tasks.Task
import kotlin.jvm.JvmStatic

/**
 * Result of a take-ownership operation.
 */
sealed class TakeOwnershipResult {

    data class Success(
        val task: Task
    ) : TakeOwnershipResult()

    data class Error(
        val error: ErrorCode,
        val serverErrorMessage: String? = null
    ) : TakeOwnershipResult()

    enum class ErrorCode {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        INVALID_TASK,
        SERVER_ERROR,
        NETWORK,
        INVALID_PRECONDITION,
        SCAN_CODE_UNKNOWN,
        INVENTORY_NOT_FOUND,
        TAKING_OWNERSHIP_NOT_ALLOWED,
        MISSING_SCAN_CODE,
        SCAN_CODE_INVALID,
        TASK_CANCELLED;

        companion object {
            @JvmStatic
            fun fromCode(responseCode: Int?): ErrorCode = when (responseCode) {
                // Codes 0 to 7 each map to one value, while null or any other code, such as -1 or
                // 8, falls through to SERVER_ERROR.
                0 -> NETWORK
                1 -> INVALID_PRECONDITION
                2 -> SCAN_CODE_UNKNOWN
                3 -> INVENTORY_NOT_FOUND
                4 -> TAKING_OWNERSHIP_NOT_ALLOWED
                5 -> MISSING_SCAN_CODE
                6 -> SCAN_CODE_INVALID
                7 -> TASK_CANCELLED
                else -> SERVER_ERROR
            }
        }
    }
}
