package evlaria.driver.model.result

import android.os.Parcelable

import androidx.annotation.Keep

import evlaria.models.configuration.TaskActionItem
import evlaria.util.annotations.Mockable

import kotlinx.parcelize.Parcelize

@Mockable
@Parcelize
data class WaypointArriveResult(
        val error: Error?,
        val requiredActions: List<TaskActionItem> = emptyList(),
        val actionsToShow: List<TaskActionItem> = emptyList(),
        // All actions
        val allActions: List<TaskActionItem> = emptyList()
) : Parcelable {

    /**
     * Success needs both no error and no required actions, so a result with a null error but
     * pending required actions still counts as a failure.
     */
    val success: Boolean get() = error == null && requiredActions.isEmpty()

    @Keep
    enum class Error {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        TASK_NOT_FOUND,
        TASK_NOT_ACCEPTED,
        TASK_NOT_STARTED,
        WAYPOINT_NOT_FOUND,
        ALREADY_CHECKED_IN,
        WAYPOINT_ALREADY_DONE,
        WAYPOINT_IS_NOT_CURRENT,
        SELECT_TRANSPORT_TYPE,
        ACTIONS_REQUIRED,
        ;
        // Codes not listed here, and NOT_LOGGED_IN, which has no code, yield null.
        companion object {
            // Maps a numeric error code to its error, or null for unknown codes
            fun getByErrorCode(errorCode: Int) = when (errorCode) {
                10 -> WAYPOINT_NOT_FOUND
                11 -> WAYPOINT_ALREADY_DONE
                13 -> WAYPOINT_IS_NOT_CURRENT
                14 -> ACTIONS_REQUIRED
                15 -> TASK_NOT_FOUND
                16 -> TASK_NOT_ACCEPTED
                // Both codes 18 and 20 map to TASK_NOT_STARTED, so converting back from the enum
                // cannot recover which code was received.
                18, 20 -> TASK_NOT_STARTED
                19 -> ALREADY_CHECKED_IN
                21 -> SELECT_TRANSPORT_TYPE
                22 -> NOT_ONLINE
                else -> null
            }
        }
    }

}
