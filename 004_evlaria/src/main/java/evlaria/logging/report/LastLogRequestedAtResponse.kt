package evlaria.logging.report

/**
 * When the server last asked for the device's logs (server time text, empty when never).
 */
data class LastLogRequestedAtResponse(val lastLogsRequestedAt: String)
