package evlaria.driver.model.result

/**
 * Result of taking a run.
 */
sealed class AcceptRunResult {
    object Success : AcceptRunResult()

    data class Error(val responseCode: Int, val message: String) : AcceptRunResult()
}
