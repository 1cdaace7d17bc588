/*
 * Result of removing several tasks at once: the removed ids, or an error with an empty id list.
 */
package evlaria.driver.model.result

import android.os.Parcelable

import evlaria.util.annotations.Mockable

import kotlinx.parcelize.Parcelize

@Mockable
@Parcelize
data class MassTaskRemoveResult internal constructor(
        val taskIds: List<Long>,
        val error: Error? = null
) : Parcelable {
    internal constructor(taskIds: Collection<Long>) : this(taskIds.toList(), null)
    internal constructor(error: Error) : this(emptyList(), error)

    /**
     * Depends only on error, so an empty id list still counts as success.
     */
    val success get() = error == null

    enum class Error {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        NO_TASKS_FOUND
    }
}
