package evlaria.driver.model.result

import androidx.annotation.Keep
import evlaria.models.configuration.DriverActionItem

/**
 * Request DTO for returning shift start result.
 */
data class ShiftStartResult(
    /** Error code. Null if shift was successfully started. */
    val error: Error? = null,

    /**
     * Collection of actions which are required to start the shift.
     */
    val actions: Collection<DriverActionItem> = emptyList()
) {
    /**
     * Builds a failed result from a numeric code; since the mapping always returns an error,
     * success is false and actions stay empty.
     */
    constructor(errorCode: Int) : this(
        error = Error.getByErrorCode(errorCode)
    )

    /**
     * Flag indicating if start of the shift succeeded. If this flag is set to false, shift hasn't actually been started
     * and its start can be retried after fixing error specified in [error] field.
     */
    val success: Boolean get() = error == null

    /**
     * Error code. These error codes map to error codes of the shift start request.
     */
    @Keep
    enum class Error {
        /**
         * Shift start has been rejected by the remote (the input validation failed).
         */
        REJECTED_BY_REMOTE,

        /**
         * Driver is not logged in yet.
         */
        NOT_LOGGED_IN,

        /**
         * Network error.
         */
        NETWORK_ERROR,

        /**
         * Driver has already started a shift.
         */
        ALREADY_STARTED,

        /**
         * Driver has unfinished shift.
         */
        HAS_ONGOING_SHIFT,

        /**
         * Shift was started from another device.
         */
        ANOTHER_DEVICE,

        /**
         * Driver cannot start the shift because he is too far from workplace.
         */
        DISTANCE_FROM_WORKPLACE,

        /**
         * Shift start is not allowed by time of calendar day.
         *
         *
         * Manager's configuration does not allow the shift start/end at the current time.
         */
        TIME_OF_DAY,

        /**
         * Shift start disallowed because of distance from the workplace and disallowed time of the day.
         *
         *
         * Manager's configuration does not allow the shift start because driver
         * is too far from work place at this time of the day.
         */
        DISTANCE_AND_TIME,

        /**
         * Driver must first make specific checks to ensure that the operation can be carried out by them and so must
         * display the list of actions which needs to be executed before the shift start can proceed.
         */
        ACTIONS_NOT_DISPLAYED,

        /**
         * Driver has not fulfilled all action required to carry out the operation.
         */
        ACTIONS_REQUIRED;

        /**
         * NOT_LOGGED_IN has no numeric code, so it is reachable only by passing the enum to the
         * primary constructor.
         */
        companion object {
            /**
             * Any unlisted code, including 0, maps to REJECTED_BY_REMOTE. For example, 6 gives
             * ALREADY_STARTED while 9 gives REJECTED_BY_REMOTE. Both -3 and 8 give
             * ACTIONS_NOT_DISPLAYED.
             */
            fun getByErrorCode(errorCode: Int) = when (errorCode) {
                -1 -> REJECTED_BY_REMOTE
                -2 -> NETWORK_ERROR
                -3 -> ACTIONS_NOT_DISPLAYED
                // Codes 1, 2 and 6 exist only for shift start; the remaining codes match the shift
                // end table and must stay aligned with it.
                1 -> HAS_ONGOING_SHIFT
                2 -> ANOTHER_DEVICE
                3 -> DISTANCE_FROM_WORKPLACE
                4 -> TIME_OF_DAY
                5 -> DISTANCE_AND_TIME
                6 -> ALREADY_STARTED
                7 -> ACTIONS_REQUIRED
                8 -> ACTIONS_NOT_DISPLAYED
                else -> REJECTED_BY_REMOTE
            }
        }
    }
}
