package evlaria.driver.model.result

import androidx.annotation.Keep
import evlaria.models.configuration.DriverActionItem

/**
 * Request DTO for returning shift end result.
 */
data class ShiftEndResult(
    /** Error code. Null if shift was successfully ended. */
    val error: Error? = null,

    /**
     * Collection of actions which are required to end the shift.
     */
    val actions: Collection<DriverActionItem> = emptyList()
) {
    /**
     * Builds a failed result from a numeric code; every code maps to some error, so a result built
     * this way never reports success and carries no actions.
     */
    constructor(errorCode: Int) : this(
        error = Error.getByErrorCode(errorCode)
    )

    /**
     * Flag indicating if end of the shift succeeded. If this flag is set to false, shift is still considered as running
     * and its end can be retried after fixing error specified in [error] field.
     */
    val success: Boolean get() = error == null

    /**
     * Error code. These error codes map to error codes of the shift end request.
     */
    @Keep
    enum class Error {
        /**
         * Shift end has been rejected by the remote (the input validation failed).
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
         * Driver cannot end the shift because he is too far from workplace.
         */
        DISTANCE_FROM_WORKPLACE,

        /**
         * Shift end is not allowed by time of calendar day.
         *
         *
         * Manager's configuration does not allow the shift start/end at the current time.
         */
        TIME_OF_DAY,

        /**
         * Shift end disallowed because of distance from the workplace and disallowed time of the day.
         *
         *
         * Manager's configuration does not allow the shift start/end because driver
         * is too far from work place at this time of the day.
         */
        DISTANCE_AND_TIME,

        /**
         * Shift end has been rejected because the device has no connectivity.
         */
        DEVICE_OFFLINE,

        /**
         * Driver must first make specific checks to ensure that the operation can be carried out by them and so must
         * display the list of actions which needs to be executed before the shift end can proceed.
         */
        ACTIONS_NOT_DISPLAYED,

        /**
         * Driver has not fulfilled all action required to carry out the operation.
         */
        ACTIONS_REQUIRED;

        /**
         * NOT_LOGGED_IN and DEVICE_OFFLINE have no numeric code and can only be set directly
         * through the primary constructor.
         */
        companion object {
            /**
             * Unknown codes fall back to REJECTED_BY_REMOTE, so a new server code surfaces as a
             * rejection instead of failing. Both -3 and 8 give ACTIONS_NOT_DISPLAYED; codes 1, 2
             * and 6 are not end errors here and also fall to REJECTED_BY_REMOTE.
             */
            fun getByErrorCode(errorCode: Int) = when (errorCode) {
                -1 -> REJECTED_BY_REMOTE
                -2 -> NETWORK_ERROR
                -3 -> ACTIONS_NOT_DISPLAYED
                // Codes 3, 4, 5, 7 and 8 use the same numbering as the shift start mapping, so the
                // two tables must be changed together.
                3 -> DISTANCE_FROM_WORKPLACE
                4 -> TIME_OF_DAY
                5 -> DISTANCE_AND_TIME
                7 -> ACTIONS_REQUIRED
                8 -> ACTIONS_NOT_DISPLAYED
                else -> REJECTED_BY_REMOTE
            }
        }
    }
}
