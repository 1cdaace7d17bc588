/*
 * Outcome of attaching a scan to a waypoint: either the created Scan or an error code.
 */
package evlaria.controllers.scan

import evlaria.models.Scan

sealed class WaypointScanResult {

    data class Success(val scan: Scan) : WaypointScanResult()

    data class Error(val error: ErrorCode) : WaypointScanResult()

    enum class ErrorCode { NOT_LOGGED_IN, NOT_ONLINE, TASK_NOT_FOUND }
}
