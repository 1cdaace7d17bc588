package evlaria.content.inventory

import evlaria.content.floating_inventory.FloatingInventoryData
import evlaria.logging.BringgLog
import evlaria.models.Inventory
import evlaria.models.InventoryItem
import evlaria.models.Scan
import evlaria.providers.TaskProvider

/**
 * Holds rejected items that the driver's floating inventory (items of the same SKU on the
 * vehicle) can replace, until the driver chooses to replace them or leave them rejected.
 */
class InventoryReplacer(
    private val floatingInventoryData: FloatingInventoryData,
    private val taskProvider: TaskProvider,
    private val scanIntegrator: InventoryScanIntegrator,
    private val changedListener: InventoryItemChangedListener
) {
    private val logTag = "InventoryReplacer"
    private val pendingItems = LinkedHashMap<Long, InventoryItem>()

    fun isReplaceable(item: Inventory): Boolean {
        val sku = item.sku
        return item.rejectedQuantity > 0 && !sku.isNullOrEmpty() &&
                floatingInventoryData.getItemsBySku(sku).isNotEmpty()
    }

    @Synchronized
    fun onItemRejected(item: InventoryItem) {
        if (isReplaceable(item)) {
            pendingItems[item.id] = item
        }
    }

    /** Whether rejected items of the waypoint still wait for the driver's choice. */
    @Synchronized
    fun hasPendingWaypointItems(waypointId: Long): Boolean = pendingItems.values.any { it.wayPointId == waypointId }

    @Synchronized
    fun getReplaceOptions(): List<ReplaceInventoryOptions> = pendingItems.values.map { ReplaceInventoryOptions(it) }

    /**
     * The driver's choice for the waypoint's rejected items: each replaced item takes one floating
     * item of its SKU, scanned in for the rejected quantity.
     */
    fun onReplacementChosen(waypointId: Long, choice: ReplacementItemResult) {
        val items = synchronized(this) {
            pendingItems.values.filter { it.wayPointId == waypointId }.onEach { pendingItems.remove(it.id) }
        }
        if (items.isEmpty()) {
            return
        }
        if (choice == ReplacementItemResult.REPLACE_REJECTED_ITEMS) {
            items.forEach { item ->
                val floatingItem = floatingInventoryData.getItemsBySku(item.sku.orEmpty()).firstOrNull() ?: return@forEach
                floatingInventoryData.remove(floatingItem)
                BringgLog.info(logTag, "replacing rejected item=$item with floating item=$floatingItem")
                scanIntegrator.assignScan(Scan(item, 0L, floatingItem.serial, true, 0L), item.rejectedQuantity)
            }
        }
        changedListener.onInventoryChanged(items)
        taskProvider.getTaskById(items.first().taskId)?.let { changedListener.onTaskInventoryChanged(it) }
    }
}
