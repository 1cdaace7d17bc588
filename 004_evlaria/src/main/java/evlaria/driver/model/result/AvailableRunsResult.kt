package evlaria.driver.model.result

import evlaria.models.runs.Run

/**
 * The runs open to the driver, or why they could not be had.
 */
sealed class AvailableRunsResult {
    data class Success(val runs: List<Run>) : AvailableRunsResult()

    data class Error(val responseCode: Int, val message: String) : AvailableRunsResult()
}
