/*
 * Represents the result of ending a shift as an optional error. It is built either directly or
 * from a numeric result code that is mapped onto the error enum.
 */
package evlaria.driver.model.result

import androidx.annotation.Keep

data class EndShiftResult(val error: Error? = null) {

    /**
     * Computed once at construction; a null error is the only case that counts as success.
     */
    val success = error == null

    constructor(errorCode: Int) : this(Error.getByErrorCode(errorCode))

    @Keep
    enum class Error(val errorCode: Int) {
        ACTION_REJECTED_BY_REMOTE(-5),
        USER_IS_NOT_LOGGED_IN(-4),
        RESULT_CODE_ACTIONS_FULFILLMENT_CANCELLED(-3),
        RESULT_CODE_DEVICE_OFFLINE(-2),
        RESULT_CODE_GENERAL_ERROR(-1),
        RESULT_CODE_ONGOING_ALREADY_EXISTS(1),
        RESULT_CODE_ANOTHER_DEVICE(2),
        RESULT_CODE_DISTANCE_FROM_WORKPLACE(3),
        RESULT_CODE_TIME_OF_DAY(4),
        RESULT_CODE_DISTANCE_TO_WORKPLACE_AND_TIME_OF_DAY(5),
        RESULT_CODE_THE_GIVEN_SHIFT_ALREADY_STARTED(6),
        RESULT_CODE_MANDATORY_ACTIONS_NOT_FULFILLED(7),
        RESULT_CODE_ACTIONS_NOT_DISPLAYED(8);

        companion object {
            /**
             * Codes with no match fall back to RESULT_CODE_GENERAL_ERROR; for example 0 or 9 map
             * to it, so the Int constructor always produces a failure.
             */
            fun getByErrorCode(errorCode: Int) = values().firstOrNull {
                it.errorCode == errorCode
            } ?: RESULT_CODE_GENERAL_ERROR
        }
    }
}
