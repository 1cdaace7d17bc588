package evlaria.models.configuration

import org.json.JSONObject

/**
 * Inventory the driver carries that belongs to no task (floating inventory); read again on each
 * configuration.
 */
class FloatingInventoryConfig {
    var enabled: Boolean = false
        private set

    fun onConfigurationChanged(configuration: JSONObject) {
        enabled = configuration.optBoolean("enable_floating_inventory", false)
    }
}
