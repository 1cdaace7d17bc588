/*
 * Builds a Gson JSON array with one object per inventory item, in list order. An empty list gives
 * an empty array.
 */
package evlaria.connection.http.api

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import evlaria.models.InventoryItem

fun inventoriesToJsonArray(inventories: List<InventoryItem>) = JsonArray().apply {
    inventories.forEach {
        // The item's inventoryId becomes the JSON "id", and the item's own id becomes
        // "task_inventory_id".
        add(inventoryItemToJson(it.inventoryId, it.id, it.currentQuantity.toLong(), it.rejectedQuantity))
    }
}

fun inventoryItemToJson(inventoryId: Long,
                        taskInventoryId: Long,
                        quantity: Long,
                        rejectedQuantity: Int) = JsonObject().apply {
    addProperty("id", inventoryId)
    addProperty("task_inventory_id", taskInventoryId)
    addProperty("quantity", quantity)
    addProperty("rejected_quantity", rejectedQuantity)
}
