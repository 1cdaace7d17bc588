/*
 * Keeps an in-memory map of inventory items by id, filled from the tasks that taskProvider holds
 * and checked against them on every read. A cached item is re-read through its own task and
 * waypoint. A miss, or a stale entry, falls back to scanning the waypoints of every non-cluster
 * task. Each item found is written back through update, which stores every item that flatten
 * returns.
 */
package evlaria.content.inventory

import evlaria.logging.BringgLog
import evlaria.models.InventoryItem
import evlaria.models.tasks.Task
import evlaria.providers.TaskProvider
import java.util.concurrent.ConcurrentHashMap

class SdkInventoryMemoryStorage(private val taskProvider: TaskProvider) : InventoryMemoryStorage {

    /**
     * Keyed by each stored item's own id, so a later item with the same id replaces the earlier
     * entry.
     */
    private val inventoryCache = ConcurrentHashMap<Long, InventoryItem>()

    override fun getInventoryById(id: Long): InventoryItem? {
        val cached = inventoryCache[id]
        if (cached == null) {
            // The first waypoint whose getInventoryById(id) is non-null wins, and the sequence
            // stops scanning there.
            val cachedTask = taskProvider.taskList
                    .asSequence()
                    .filterNot { it.isCluster }
                    .flatMap { it.wayPoints.asSequence() }
                    .firstOrNull { null != it.getInventoryById(id) }

            return cachedTask?.getInventoryById(id)
                    ?.apply { update(this) }
                    ?: run {
                        remove(id)
                        null
                    }
        }

        // A stale cache entry is dropped and the lookup runs again over all tasks
        return taskProvider.getTaskById(cached.taskId)
                ?.getInventoryById(cached.id, cached.wayPointId)
                ?.apply { update(this) }
                ?: remove(id).run { getInventoryById(id) }
    }

    override fun getWaypointInventory(waypointId: Long): Collection<InventoryItem> {
        val taskWithWaypoint = taskProvider.taskList
                .filterNot(Task::isCluster)
                .firstOrNull { null != it.getWayPointById(waypointId) }

        val waypoint = taskWithWaypoint?.getWayPointById(waypointId)

        // Each listed inventory is fetched again by id from the waypoint; entries it returns null
        // for are dropped, and the rest are cached.
        return waypoint?.let { found ->
            val waypointInventory = found.inventories
                    .mapNotNull { found.getInventoryById(it.id) }
                    .apply {
                        forEach { inventory ->
                            update(inventory)
                        }
                    }

            waypointInventory
        } ?: listOf()
    }

    override fun update(item: InventoryItem) {
        item.flatten()
                .forEach {
                    inventoryCache[it.id] = it
                }
        BringgLog.info("InventoryMemoryCache", "cache update, cacheSize=${inventoryCache.size}, item=$item")
    }

    override fun remove(id: Long) {
        inventoryCache.remove(id)?.let {
            BringgLog.info("InventoryMemoryCache", "cache item removed, cacheSize=${inventoryCache.size}, item=$it")
        }
    }

    override fun getAllInventoriesForWaypoint(taskId: Long, waypointId: Long): Collection<InventoryItem> {
        // A zero task or waypoint id gives an empty list without asking taskProvider; the result
        // is read straight from the task and never cached.
        return if (taskId != 0L && waypointId != 0L) {
            taskProvider.getTaskById(taskId)?.getWayPointById(waypointId)?.inventories ?: listOf()
        } else listOf()
    }
}
