/*
 * Outcome of leaving a task's waypoint: on success the updated task and a next waypoint that may
 * be null, otherwise one error code naming why it failed.
 */
package evlaria.driver.model.result

import androidx.annotation.Keep
import evlaria.models.Task
import evlaria.models.Waypoint
import evlaria.util.annotations.Mockable

@Mockable
sealed class LeaveWaypointResult {
    @Keep
    enum class ErrorCode {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        TASK_NOT_FOUND,
        TASK_NOT_ACCEPTED,
        TASK_NOT_STARTED,
        WAYPOINT_NOT_FOUND,
        NOT_CHECKED_IN,
        WAYPOINT_ALREADY_DONE,
        WAYPOINT_IS_NOT_CURRENT,
    }
    data class Success(val task: Task, val nextWaypoint: Waypoint?): LeaveWaypointResult()
    data class Error(val error: ErrorCode): LeaveWaypointResult()
}
