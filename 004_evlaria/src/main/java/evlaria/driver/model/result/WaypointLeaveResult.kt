/*
 * Holds the outcome of leaving a waypoint: an error, actions still required, and optionally the
 * next waypoint. It is Parcelable, so it can be passed between Android components. Server integer
 * codes become Error values through getByErrorCode.
 */
package evlaria.driver.model.result

import android.os.Parcelable
import androidx.annotation.Keep
import evlaria.models.configuration.TaskActionItem
import evlaria.models.TaskActionConstants
import evlaria.models.tasks.Waypoint
import evlaria.util.annotations.Mockable
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

@Mockable
@Parcelize
data class WaypointLeaveResult(
    val error: Error?,
    val requiredActions: List<TaskActionItem> = emptyList(),
    val nextWaypoint: @RawValue Waypoint? = null
) : Parcelable {

    /**
     * Both conditions must hold, so a result with no error but a non-empty requiredActions list is
     * still not a success.
     */
    val success get() = error == null && requiredActions.isEmpty()

    @Keep enum class Error {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        TASK_NOT_FOUND,
        TASK_NOT_ACCEPTED,
        TASK_NOT_STARTED,
        WAYPOINT_NOT_FOUND,
        NOT_CHECKED_IN,
        WAYPOINT_ALREADY_DONE,
        WAYPOINT_IS_NOT_CURRENT,
        SELECT_TRANSPORT_TYPE,
        ACTIONS_REQUIRED;
        companion object {
            /**
             * Any code without a matching branch returns null. NOT_LOGGED_IN has no code mapped
             * here, so this method never returns it.
             */
            fun getByErrorCode(errorCode: Int): Error? {
                return when (errorCode) {
                    TaskActionConstants.WAYPOINT_NOT_FOUND -> WAYPOINT_NOT_FOUND
                    TaskActionConstants.WAYPOINT_ALREADY_DONE -> WAYPOINT_ALREADY_DONE
                    TaskActionConstants.WAYPOINT_NOT_CHECKED_IN -> NOT_CHECKED_IN
                    TaskActionConstants.WAYPOINT_IS_NOT_CURRENT -> WAYPOINT_IS_NOT_CURRENT
                    TaskActionConstants.WAYPOINT_HAS_MANDATORY_ACTIONS_NOT_COMPLETED -> ACTIONS_REQUIRED
                    TaskActionConstants.TASK_NOT_FOUND -> TASK_NOT_FOUND
                    TaskActionConstants.TASK_NOT_ACCEPTED -> TASK_NOT_ACCEPTED
                    TaskActionConstants.TASK_NOT_STARTED -> TASK_NOT_STARTED
                    // A checkout that needs an activity type selection is reported as
                    // SELECT_TRANSPORT_TYPE.
                    TaskActionConstants.WAYPOINT_CHECKOUT_MUST_SHOW_ACTIVITY_TYPE_SELECTION -> SELECT_TRANSPORT_TYPE
                    TaskActionConstants.NOT_ON_SHIFT -> NOT_ONLINE
                    else -> null
                }
            }
        }
    }
}
