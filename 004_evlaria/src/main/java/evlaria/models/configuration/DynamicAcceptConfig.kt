package evlaria.models.configuration

/**
 * Whether the driver accepts tasks as they come (dynamic accept), and for how long one may wait.
 */
data class DynamicAcceptConfig(val enabled: Boolean = false, val acceptTimeoutSeconds: Int = 0)
