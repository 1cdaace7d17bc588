/*
 * Parcelable result of a cancel: a null error means success; otherwise the Error names what
 * stopped the cancel.
 */
package evlaria.tasks

import android.os.Parcelable
import evlaria.util.annotations.Mockable
import kotlinx.parcelize.Parcelize

/**
 * Result of cancelling a task.
 */
@Mockable
@Parcelize
data class TaskCancelResult(val error: Error? = null) : Parcelable {

    val success: Boolean get() = error == null

    enum class Error {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        TASK_NOT_FOUND,
        REJECTED_BY_REMOTE
    }
}
