package evlaria.tasks

import android.os.Parcelable
import evlaria.models.configuration.TaskActionItem
import evlaria.models.TaskActionConstants
import evlaria.models.tasks.Waypoint
import evlaria.util.annotations.Mockable
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

/**
 * Class representing results of attempt to leave waypoint
 */
@Mockable
@Parcelize
data class LeaveWaypointResult(
    /**
     * Result code
     */
    val resultCode: Int,

    /**
     * List of actions that need to be performed before leaving waypoint
     */
    val mandatoryActions: List<TaskActionItem> = emptyList(),

    /**
     * Next point to go after leaving this one
     */
    val nextWaypoint: @RawValue Waypoint? = null
) : Parcelable {
    /**
     * Success requires both a zero result code and no pending mandatory actions; a zero code with
     * any action still listed counts as not successful.
     */
    fun success() = mandatoryActions.isEmpty() && resultCode == TaskActionConstants.ACTION_SUCCESS
}
