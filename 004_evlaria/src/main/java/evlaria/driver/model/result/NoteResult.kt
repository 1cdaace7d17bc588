/*
 * Outcome of a note operation: a null error means success, otherwise it names the failure.
 */
package evlaria.driver.model.result

import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.parcelize.Parcelize

@Parcelize
data class NoteResult(
        val error: Error? = null
) : Parcelable {
    val success get() = error == null

    @Keep
    enum class Error {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        TASK_NOT_FOUND,
        WAYPOINT_NOT_FOUND,
        INVENTORY_NOT_FOUND,
        TASK_NOT_ARRIVED,
        INVALID_TASK_STATE
    }
}
