/*
 * Parcelable outcome of removing a task, carrying the removed task's id on success or an error
 * reason otherwise.
 */
package evlaria.driver.model.result

import android.os.Parcelable
import evlaria.util.annotations.Mockable
import kotlinx.parcelize.Parcelize

@Mockable
@Parcelize
data class TaskRemoveResult(
    val taskId: Long?,
    val error: Error? = null
) : Parcelable {
    constructor(taskId: Long) : this(taskId, null)
    /**
     * The error form leaves taskId null, and success reads false.
     */
    constructor(error: Error) : this(null, error)

    val success: Boolean get() = this.error == null

    enum class Error {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        TASK_NOT_FOUND,
    }
}
