/*
 * Applies remote floating-inventory events to the user's inventory data. Each handler reads the
 * "floating_inventory" object from the event and turns it into an item. It then either adds that
 * item to the shared FloatingInventoryData or removes it. Events with no such object, or with an
 * object that fails to parse, are logged and dropped without changing the inventory.
 */
package evlaria.content.floating_inventory

import evlaria.logging.BringgLog
import evlaria.models.inventory.FloatingInventoryItem
import evlaria.util.annotations.Mockable

import org.json.JSONObject

@Mockable
internal class FloatingInventoryRemoteEventHandler(
    private val userInventory: FloatingInventoryData
) {

    private val logTag = "FloatingInventoryRemoteEventHandler"

    fun handleNewFloatingInventoryEvent(args: JSONObject) {
        // optJSONObject yields null both when the key is missing and when its value is not a JSON
        // object.
        val json = args.optJSONObject("floating_inventory")
            ?: run {
                BringgLog.info(logTag, "ignoring new floating inventory event - json is null ")
                return
            }

        val floatingInventoryItem = parseFloatingInventoryItem(json)
        floatingInventoryItem?.let {
            userInventory.add(it)
        }
    }

    fun handleFloatingInventoryRemovedEvent(args: JSONObject) {
        val json = args.optJSONObject("floating_inventory")
            ?: run {
                BringgLog.info(logTag, "ignoring floating inventory removed event - json is null ")
                return
            }

        val floatingInventoryItem = parseFloatingInventoryItem(json)
        // A null item means parsing already failed and was logged, so there is nothing to remove.
        floatingInventoryItem?.let { userInventory.remove(it) }
    }

    /**
     * Converts construction failures into null, so one malformed event cannot throw out of either
     * handler.
     */
    private fun parseFloatingInventoryItem(floatingInventoryJson: JSONObject): FloatingInventoryItem? {
        return try {
            FloatingInventoryItem(floatingInventoryJson)
        } catch (t: Exception) {
            // Logs the full JSON value so the item that failed to parse can be seen in the log.
            BringgLog.nonFatal(
                logTag,
                "error parsing floating inventory item, value=$floatingInventoryJson",
                t
            )
            return null
        }
    }
}
