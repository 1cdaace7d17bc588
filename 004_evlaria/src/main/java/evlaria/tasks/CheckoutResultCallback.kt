/*
 * Turns a list of remaining mandatory actions into a leave-waypoint result for the wrapped
 * callback. Any remaining action cancels checkout and is returned with
 * WAYPOINT_HAS_MANDATORY_ACTIONS_NOT_COMPLETED. An empty list reports ACTION_SUCCESS.
 */
package evlaria.tasks

import evlaria.content.ResultCallback
import evlaria.logging.BringgLog
import evlaria.models.TaskActionConstants
import evlaria.models.configuration.TaskActionItem

internal class CheckoutResultCallback(
    private val executor: WaypointActionsExecutor,
    private val callback: ResultCallback<LeaveWaypointResult>
) : ResultCallback<Collection<TaskActionItem>> {

    override fun onResult(result: Collection<TaskActionItem>) {
        if (result.isNotEmpty()) {
            BringgLog.info(executor.logTag, "Cancel checkout due to mandatory actions, actions=$result")
            // The actions are passed on as a list and the waypoint slot is null, because checkout
            // did not happen.
            callback.onResult(LeaveWaypointResult(TaskActionConstants.WAYPOINT_HAS_MANDATORY_ACTIONS_NOT_COMPLETED, result.toList(), null))
            return
        }

        callback.onResult(LeaveWaypointResult(TaskActionConstants.ACTION_SUCCESS))
    }

}
