package evlaria.driver.model.result

import android.os.Parcelable
import evlaria.util.annotations.Mockable
import kotlinx.parcelize.Parcelize

/**
 * Result of accepting a task (accept/decline).
 */
@Parcelize
@Mockable
data class TaskAcceptResult(
    val error: Error? = null
) : Parcelable {
    /**
     * Success holds only when no error is set, so the default instance is a successful result.
     */
    val success: Boolean get() = error == null

    /**
     * There is no numeric mapping here; callers pick the error value directly.
     */
    enum class Error {
        /** Driver is not logged in. */
        NOT_LOGGED_IN,

        /** Driver is not online. */
        NOT_ONLINE,

        /** Task was not found. */
        TASK_NOT_FOUND,

        /** Rejected by the remote. */
        REJECTED_BY_REMOTE
    }
}
