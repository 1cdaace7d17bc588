package evlaria.configuration

import evlaria.models.configuration.Configuration

/**
 * A configuration change: the one before and the one now in force.
 */
data class ConfigUpdate(val old: Configuration?, val new: Configuration)
