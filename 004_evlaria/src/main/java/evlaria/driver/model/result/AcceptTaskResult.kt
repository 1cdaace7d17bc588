/*
 * Carries the outcome of accepting a task as a parcelable value in which SUCCESS is the only
 * success and every other value names a reason for failure.
 */
package evlaria.driver.model.result

import android.os.Parcelable
import evlaria.util.annotations.Mockable
import kotlinx.android.parcel.Parcelize

@Mockable
@Parcelize
data class AcceptTaskResult(val result: Result): Parcelable {

    enum class Result {
        SUCCESS,
        FAILED_TASK_NOT_FOUND_LOCALLY,
        FAILED_USER_NOT_LOGGED_IN_TO_BRINGG,
        FAILED_USER_NOT_ONLINE,
        FAILED_ACCEPT_REJECTED_BY_REMOTE;

        fun success(): Boolean {
            return this == SUCCESS
        }

    }

    /**
     * Delegates to the enum so both success checks always agree.
     */
    fun success() : Boolean {
        return result.success()
    }

}
