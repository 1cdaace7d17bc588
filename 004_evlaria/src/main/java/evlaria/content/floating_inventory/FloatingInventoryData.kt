/*
 * Tracks the driver's floating inventory. Items live in a ConcurrentHashMap keyed by id; every add
 * or remove updates the map, posts a new snapshot to LiveData and mirrors the change to storage on
 * the disk executor. init loads the stored items once. When the task list changes, any item whose
 * serial was scanned into a task is removed.
 */
package evlaria.content.floating_inventory

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import evlaria.connection.http.api.FloatingInventoryApi
import evlaria.content.polling.PollingUserStateProvider
import evlaria.content.tasks.TaskListChangedListener
import evlaria.db.FloatingInventoryStorage
import evlaria.models.inventory.FloatingInventoryItem
import evlaria.models.tasks.Task
import evlaria.util.Executors
import java.util.concurrent.ConcurrentHashMap

/**
 * The floating inventory assigned to the driver (items on the vehicle, not yet in any task), kept
 * in memory and in storage. An item scanned into one of the driver's tasks leaves it.
 */
class FloatingInventoryData(
    @Suppress("unused") pollingUserStateProvider: PollingUserStateProvider,
    @Suppress("unused") api: FloatingInventoryApi,
    private val storage: FloatingInventoryStorage,
    private val executors: Executors
) : TaskListChangedListener {

    private val items = ConcurrentHashMap<Long, FloatingInventoryItem>()
    private val itemsLiveData = MutableLiveData<Collection<FloatingInventoryItem>>(emptyList())

    val floatingInventory: LiveData<Collection<FloatingInventoryItem>> get() = itemsLiveData

    /** Loads the stored items. */
    fun init() {
        executors.disk().execute {
            storage.floatingInventory.forEach { items[it.id] = it }
            publish()
        }
    }

    fun getItem(id: Long): FloatingInventoryItem? = items[id]

    /**
     * A linear scan over all items; several items may share one serial.
     */
    fun getItemsBySerial(serial: String): List<FloatingInventoryItem> = items.values.filter { it.serial == serial }

    fun getItemsBySku(sku: String): List<FloatingInventoryItem> = items.values.filter { it.sku == sku }

    fun add(item: FloatingInventoryItem) {
        // An item with an id already held replaces the old one.
        items[item.id] = item
        publish()
        executors.disk().execute { storage.saveFloatingInventory(listOf(item)) }
    }

    fun remove(item: FloatingInventoryItem) {
        if (items.remove(item.id) != null) {
            publish()
        }
        // The storage delete runs even when the item was not held in memory.
        executors.disk().execute { storage.removeFloatingInventory(item.id) }
    }

    override fun onTaskListChanged(taskMap: Map<Long, Task>) {
        // Collects every scan string from every task, e.g. scans "A" and "B".
        val scanned = taskMap.values.flatMap { task -> task.scans.map { it.scanString } }.toHashSet()
        // The filter makes a list first, so remove does not change the map during iteration; with
        // serials "A" and "C" held, only "A" is removed.
        items.values.filter { scanned.contains(it.serial) }.forEach { remove(it) }
    }

    private fun publish() {
        // The snapshot's order follows the map, not the order items were added.
        itemsLiveData.postValue(items.values.toList())
    }
}
