/*
 * Carries the outcome of arriving at a waypoint: an optional error plus lists of task actions,
 * made Parcelable so it can pass between Android components. Callers read success, which also
 * requires the required-action list to be empty, and turn numeric codes into the nested Error enum
 * through getByErrorCode.
 */
package evlaria.driver.model.result

import android.os.Parcelable

import androidx.annotation.Keep

import evlaria.models.configuration.TaskActionItem
import evlaria.models.TaskActionConstants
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
     * A null error is not enough: with error null but one required action listed, success is
     * false, so the caller must still handle those actions.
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
        companion object {
            // Maps a numeric error code to its error, or null for unknown codes
            fun getByErrorCode(errorCode: Int) = when (errorCode) {
                TaskActionConstants.WAYPOINT_NOT_FOUND -> WAYPOINT_NOT_FOUND
                TaskActionConstants.WAYPOINT_ALREADY_DONE -> WAYPOINT_ALREADY_DONE
                TaskActionConstants.WAYPOINT_IS_NOT_CURRENT -> WAYPOINT_IS_NOT_CURRENT
                TaskActionConstants.WAYPOINT_HAS_MANDATORY_ACTIONS_NOT_COMPLETED -> ACTIONS_REQUIRED
                TaskActionConstants.TASK_NOT_FOUND -> TASK_NOT_FOUND
                TaskActionConstants.TASK_NOT_ACCEPTED -> TASK_NOT_ACCEPTED
                // Two distinct codes collapse into TASK_NOT_STARTED, so the result cannot tell a
                // missing start timestamp apart from an unstarted task.
                TaskActionConstants.TASK_NOT_STARTED, TaskActionConstants.TASK_MISSING_STARTED_TIMESTAMP -> TASK_NOT_STARTED
                TaskActionConstants.WAYPOINT_ALREADY_CHECKED_IN -> ALREADY_CHECKED_IN
                TaskActionConstants.WAYPOINT_CHECKOUT_MUST_SHOW_ACTIVITY_TYPE_SELECTION -> SELECT_TRANSPORT_TYPE
                // A not-on-shift code surfaces as NOT_ONLINE.
                TaskActionConstants.NOT_ON_SHIFT -> NOT_ONLINE
                else -> null
            }
        }
    }

}
