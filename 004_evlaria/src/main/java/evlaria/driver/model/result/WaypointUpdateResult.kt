/*
 * Either the updated waypoint or a single error code. Being sealed, a when over it can be
 * exhaustive.
 */
package evlaria.driver.model.result

import evlaria.models.Waypoint

sealed class WaypointUpdateResult {
    data class Success(val waypoint: Waypoint) : WaypointUpdateResult()
    data class Error(val error: ErrorCode) : WaypointUpdateResult()
    enum class ErrorCode {
        NOT_LOGGED_IN, NOT_ONLINE, TASK_NOT_FOUND, WAYPOINT_NOT_FOUND, SERVER_REQUEST_FAILED
    }
}
