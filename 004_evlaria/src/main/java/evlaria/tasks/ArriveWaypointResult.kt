package evlaria.tasks

import android.os.Parcelable
import evlaria.models.configuration.TaskActionItem
import evlaria.models.TaskActionConstants
import evlaria.util.annotations.Mockable
import kotlinx.parcelize.Parcelize

/**
 * Class representing results of attempt to arrive at a waypoint
 */
@Mockable
@Parcelize
data class ArriveWaypointResult(
    /**
     * Result code, 0 on success
     */
    val resultCode: Int,

    /**
     * Actions that must be done after the check-in
     */
    val mandatoryActions: List<TaskActionItem> = emptyList(),

    /**
     * Actions the driver is prompted with after the check-in
     */
    val promptActions: List<TaskActionItem> = emptyList(),

    /**
     * All check-in actions
     */
    val allActions: List<TaskActionItem> = emptyList()
) : Parcelable {
    fun success() = mandatoryActions.isEmpty() && resultCode == TaskActionConstants.ACTION_SUCCESS
}
