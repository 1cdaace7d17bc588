/*
 * Parcelable outcome of rejecting a task, where a null error means the rejection succeeded.
 */
package evlaria.driver.model.result

import android.os.Parcelable
import evlaria.util.annotations.Mockable
import kotlinx.parcelize.Parcelize

@Mockable
@Parcelize
data class TaskRejectResult(val error: Error? = null) : Parcelable {
    enum class Error {
        NOT_LOGGED_IN
    }

    val success: Boolean get() = this.error == null
}
