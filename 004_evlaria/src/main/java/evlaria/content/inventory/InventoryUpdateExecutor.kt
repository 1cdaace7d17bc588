/*
 * Merges inventory from a refreshed copy of a task into local state and carries earlier scans over
 * to the refreshed items. It then pushes quantity and scan changes to memory, cluster tasks, disk,
 * listeners and the server. migrateInventoryChanges compares the two tasks' flattened inventories
 * by id, pairs refreshed items with their local matches, rebuilds lost scans and hands everything
 * to batchUpdate. batchUpdate groups every touched item by waypoint id, so each waypoint gets one
 * memory pass, one disk task and one quantity request. setScanIntegrator must be called before any
 * batchUpdate that carries scans, because the integrator is lateinit.
 */
package evlaria.content.inventory

import evlaria.connection.http.api.ScanApi
import evlaria.content.inventory.InventoryItemMatcher.getMatchingChangedItem
import evlaria.connection.http.api.TaskInventoryApi
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.models.InventoryItem
import evlaria.models.Scan
import evlaria.models.tasks.Task
import evlaria.providers.TaskProvider
import evlaria.storage.db.TasksStorage
import evlaria.util.Executors
import evlaria.util.annotations.Mockable
import evlaria.util.ext.isNullOrEmpty
import inventory.update.InventoryUpdateTask

@Mockable
open class InventoryUpdateExecutor(
    private val inventoryMemoryStorage: InventoryMemoryStorage,
    private val taskProvider: TaskProvider,
    private val inventoryApi: TaskInventoryApi,
    private val scanApi: ScanApi,
    val tasksStorage: TasksStorage,
    private val executors: Executors,
) {
    private val TAG = InventoryUpdateExecutor::class.java.simpleName

    /**
     * Pairs each refreshed item (as key) with its local match (as value) and passes the pairs,
     * plus any rebuilt scans, to batchUpdate. Nothing happens when both maps hold equal items
     * under the same ids.
     */
    fun migrateInventoryChanges(localTask: Task, updatedTask: Task) {
        val localTaskInventory =
            localTask.flattenedInventoryHierarchy.associateBy { it.id }.toMutableMap()
        val updatedTaskInventory =
            updatedTask.flattenedInventoryHierarchy.associateBy { it.id }

        if (localTaskInventory == updatedTaskInventory)
            return

        // Ids present locally but absent from the refreshed task are removed from storage in one
        // job handed to the disk executor. An empty difference queues nothing.
        localTaskInventory.keys.minus(updatedTaskInventory.keys)
            .takeIf { it.isNotEmpty() }
            ?.let {
                executors.disk().execute {
                    it.forEach {
                        tasksStorage.removeInventoryById(it)
                    }
                }
            }

        val migratedInventory = HashMap<InventoryItem, InventoryItem>()

        for (newItem in updatedTaskInventory.values) {
            updatedTask.assignInventory(newItem)

            getMatchingChangedItem(localTaskInventory, newItem)?.let { origItem ->
                migratedInventory[newItem] = origItem
            }
        }

        val scans = localTask.scans

        val inventoriesWithScans = HashMap<InventoryItem, Scan>()

        for ((after, before) in migratedInventory) {
            // Only a refreshed item that lost its scanned state inherits a scan. The first local
            // scan whose taskInventoryId is the old item's id is copied with the new item's task,
            // waypoint, inventory and item ids, and its other fields are kept.
            if (!after.wasScanned() && before.wasScanned()) {
                for (scan in scans) {
                    if (scan.taskInventoryId == before.id) {
                        inventoriesWithScans[after] = Scan(
                            after.taskId,
                            after.wayPointId,
                            after.inventoryId,
                            after.id,
                            scan.userId,
                            scan.scanString,
                            scan.isManual,
                            scan.scanned,
                            scan.type,
                            scan.actionId
                        )
                        break;
                    }
                }

            }
        }

        batchUpdate(updatedTask, migratedInventory, inventoriesWithScans)
    }

    /**
     * Applies scans first, then quantity changes, then flushes per waypoint. In changedItems, keys
     * are the items that get modified and values supply the new quantities.
     */
    fun batchUpdate(
        task: Task,
        changedItems: Map<InventoryItem, InventoryItem>,
        scans: Map<InventoryItem, Scan>?,
    ) {
        task.assignDoneQuestions()
        val dbUpdateByWayPoint = HashMap<Long, List<InventoryItem>>()
        scans?.forEach { (scannedInventory, scan) ->
            scannedInventory.setAsScanned()
            dbUpdateByWayPoint[scannedInventory.wayPointId] =
                (dbUpdateByWayPoint[scannedInventory.wayPointId] ?: listOf()) + scannedInventory
            // A manual scan counts as a drop-off here. Example: COC type 0, a non-manual scan, and
            // current 5 against original 5 make isPending true, so the COC type becomes 1 if the
            // item reports isPending and stays 0 otherwise.
            val isDropInventory = scan.isManual

            val cocType = scannedInventory.getCOCType()
            val isPending =
                cocType == 0 && !isDropInventory && scannedInventory.currentQuantity >= scannedInventory.originalQuantity

            if (isPending) {
                scannedInventory.setCocType(if (scannedInventory.isPending) 1 else 0)
            }
            task.addScan(scan)
            executors.disk().execute(ScanStorageWriter(scan, this, dbUpdateByWayPoint, task))
        }
        // Acts only when the value has a positive current or rejected quantity that differs from
        // the key. For example, value current 3 against key current 5 sets the key to 3, while a
        // value of 0 current and 0 rejected is skipped even if the key differs.
        changedItems.forEach { (origItem, updatedItem) ->
            if ((updatedItem.currentQuantity > 0 || updatedItem.rejectedQuantity > 0) &&
                (updatedItem.currentQuantity != origItem.currentQuantity || updatedItem.rejectedQuantity != origItem.rejectedQuantity)
            ) {
                BringgLog.info(TAG, "updating inventory from remote,\n updated=$origItem\nexisting=$updatedItem")
                origItem.applyQuantity(updatedItem.currentQuantity)
                if (updatedItem.isDropOffInventoryRejectedByPickupItem) {
                    origItem.markAsRejectedDropOffInventory()
                }
                // A pending, fully rejected item with a groupUUID marks the first non-pending
                // value sharing that groupUUID as rejected, unless it already is, and queues it
                // under that value's own waypoint.
                if (origItem.isPending && origItem.isFullyRejected && !origItem.groupUUID.isNullOrEmpty()) {
                    val correspondingPickup = changedItems.values.firstOrNull {
                        !it.isPending && origItem.groupUUID == it.groupUUID
                    }
                    if (correspondingPickup != null && !correspondingPickup.isDropOffInventoryRejectedByPickupItem) {
                        correspondingPickup.markAsRejectedDropOffInventory()
                        dbUpdateByWayPoint[correspondingPickup.wayPointId] =
                            (dbUpdateByWayPoint[correspondingPickup.wayPointId]
                                ?: listOf()) + correspondingPickup
                    }
                }
                dbUpdateByWayPoint[origItem.wayPointId] =
                    (dbUpdateByWayPoint[origItem.wayPointId] ?: listOf()) + origItem
            }
        }

        dbUpdateByWayPoint.forEach { (wayPointId, updatedItems) ->
            val changedTasks = LinkedHashSet<Task>()
            // Tasks with a cluster area are re-read from the provider for every waypoint. Each
            // updated item is copied into matching items on every cluster waypoint, and only
            // cluster copies that report a change mark their task for listener notification.
            val all = taskProvider.taskList
            val clusterTasks = all.filter { it.clusterArea != null }
            updatedItems.forEach { item ->
                inventoryMemoryStorage.update(item)
                clusterTasks.forEach {
                    it.clusterArea!!.wayPoints.forEach { wp ->
                        val clusterItem = wp.getInventoryById(item.id)
                        clusterItem?.let { clusterItem ->
                            if (clusterItem.updateFrom(item)) {
                                inventoryMemoryStorage.update(clusterItem)
                                BringgLog.info(
                                    LogTag.INVENTORY_QTY_CHANGE,
                                    "updated cluster inventory from item=${item}, clusterItem=$clusterItem"
                                )
                                changedTasks.add(it)
                            }
                        }
                    }

                    // The task-level copy is updated too, but its result never marks the task as
                    // changed.
                    val taskLevelItem = it.getInventoryById(item.id)
                    taskLevelItem?.updateFrom(item)
                }
            }
            executors.disk().execute(InventoryUpdateTask(this, updatedItems))
            changedTasks.forEach {
                listeners.forEach { listener -> listener.onInventoryChanged(it) }
            }
            inventoryApi.updateInventoryQuantities(wayPointId, updatedItems, null)
        }
        // Scans are sent after all waypoint flushes. This reads inventoryScanIntegrator and throws
        // if setScanIntegrator was never called.
        scans?.values?.forEach { scan: Scan ->
            scanApi.scan(scan, null, InventoryScanCallback(scan, inventoryScanIntegrator))
        }
    }


    /**
     * Runnable that persists one scan through the executor's tasksStorage. It reads only the scan
     * and the executor.
     */
    class ScanStorageWriter(
        private val scan: Scan,
        private val executor: InventoryUpdateExecutor,
        dbUpdateByWayPoint: HashMap<Long, List<InventoryItem>>,
        task: Task,
    ) : Runnable {
        override fun run() {
            executor.tasksStorage.addScan(scan)
        }
    }


    /**
     * Held in a set, so registering the same listener twice notifies it only once, and
     * notification order is unspecified.
     */
    private val listeners: HashSet<TaskInventoryChangedListener> = HashSet()

    fun registerInventoryChangedListener(listener: TaskInventoryChangedListener) {
        listeners.add(listener)
    }

    private lateinit var inventoryScanIntegrator: InventoryScanIntegrator

    fun setScanIntegrator(integrator: InventoryScanIntegrator) {
        inventoryScanIntegrator = integrator
    }
}
