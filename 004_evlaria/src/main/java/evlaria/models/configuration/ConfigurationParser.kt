package evlaria.models.configuration

import evlaria.models.configuration.run.RunConfiguration
import org.json.JSONObject

/**
 * Reads the parts of the root configuration that have their own form.
 */
object ConfigurationParser {
    fun parseDynamicAcceptConfig(configuration: JSONObject): DynamicAcceptConfig {
        val json = configuration.optJSONObject("dynamic_accept") ?: return DynamicAcceptConfig()
        return DynamicAcceptConfig(json.optBoolean("enabled", false), json.optInt("accept_timeout_seconds", 0))
    }

    /** The runs' own location settings, from "run_configurations"; entries that cannot be read are left out. */
    fun parseRunConfigurations(configuration: JSONObject): List<RunConfiguration> {
        val array = configuration.optJSONArray("run_configurations") ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let { json -> RunConfiguration.fromJson(json) } }
    }
}
