package evlaria.content.inventory

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import evlaria.TaskActions
import evlaria.connection.http.api.ScanApi
import evlaria.connection.http.api.TaskInventoryApi
import evlaria.connection.http.api.TasksApi
import evlaria.content.ResultCallback
import evlaria.content.floating_inventory.FloatingInventoryData
import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.controllers.InventoryItemActionsProvider
import evlaria.driver.model.result.FinishInventoryEditingResult
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.models.CancellationReason
import evlaria.models.Inventory
import evlaria.models.InventoryBuilder
import evlaria.models.InventoryItem
import evlaria.models.InventoryRejectionCancellationReason
import evlaria.models.Scan
import evlaria.models.Waypoint
import evlaria.models.configuration.InventoryActionItem
import evlaria.models.configuration.inventory.InventoryRejectionReason
import evlaria.models.tasks.Task
import evlaria.providers.ConfigProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskProvider
import evlaria.util.Executors

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.LinkedList

/**
 * Serves as InventoryActions, InventoryScanIntegrator and InventoryItemChangedListener at once.
 * floatingInventoryData is not kept as a field; it is only handed to the InventoryReplacer built
 * below, while every other collaborator is held for the life of the instance.
 */
class InventoryActionsExecutor(
    private val configProvider: ConfigProvider,
    private val inventoryMemoryStorage: InventoryMemoryStorage,
    private val shiftStateProvider: ShiftStateProvider,
    private val taskProvider: TaskProvider,
    private val taskActions: TaskActions,
    private val db: AsyncDBAccessor,
    private val taskApi: TasksApi,
    private val inventoryApi: TaskInventoryApi,
    private val scanApi: ScanApi,
    private val actionProvider: InventoryItemActionsProvider,
    floatingInventoryData: FloatingInventoryData,
    private val executors: Executors
) : InventoryActions, InventoryScanIntegrator, InventoryItemChangedListener {

    /**
     * Tag for this class's own log lines; scan and quantity-change events are logged under LogTag
     * categories instead.
     */
    private val LOG_TAG = "InventoryExecutor"

    /**
     * Receives this executor for both of its last two parameters, so it can call back into the
     * instance that owns it. Its pending-replacement state decides, in onTaskInventoryChanged,
     * whether a fully rejected waypoint cancels the task.
     */
    private val inventoryReplacer =
        InventoryReplacer(floatingInventoryData, taskProvider, this, this)
    /**
     * Listeners reached through notifyTaskInventoryChanged. Because this is a HashSet, registering
     * the same listener twice keeps one entry, and the order in which listeners are called is not
     * fixed.
     */
    private val taskInventoryChangedListeners = hashSetOf<TaskInventoryChangedListener>()

    /**
     * Handles a scan of an item already present locally. With no explicit quantity,
     * applyScanToItem marks the item scanned, adds one while quantity remains (e.g. 2 of 5 becomes
     * 3) and pushes the new quantity to the inventory API.
     */
    override fun onItemScanned(item: InventoryItem, isManualScan: Boolean) {
        val scanWasApplied = applyScanToItem(
            inventoryItem = item,
            isManualScan = isManualScan,
            quantity = null
        )

        // False means the item was already scanned, had no remaining quantity and needed no COC
        // change, so cache, database and listeners are left alone.
        if (!scanWasApplied) return
        BringgLog.info(
            LogTag.INVENTORY_SCAN, "updated scanned inventory," +
                    " updated item=$item"
        )

        // Cache and database are refreshed before the task lookup, so a missing task only skips
        // the listener notification.
        onInventoryChanged(listOf(item))

        val task = taskProvider.getTaskById(item.taskId)
        if (task == null) {
            BringgLog.error(
                LOG_TAG, "increase scanned item qty -" +
                        " can't find local task for item=$item"
            )
            return
        }

        notifyTaskInventoryChanged(task)
    }

    /**
     * Applies the server's reply to a scan; the item argument is the server's version. The branch
     * depends on whether the scan generated a new item that still carries a temporary local id.
     */
    override fun handleInventoryScanResponse(scan: Scan, item: InventoryItem) {
        if (!shiftStateProvider.isOnShift()) {
            BringgLog.error(
                LOG_TAG, "on item scanned inventoryId=${item.id}," +
                        " scan=$scan user not on shift"
            )
            return
        }
        val taskId = scan.taskId
        val waypointId = scan.waypointId
        val taskInventoryId = scan.taskInventoryId

        val task = taskProvider.getTaskById(taskId)
        if (scan.isGenerateInventoryScan) {
            //our scanned item has a temporary id, we need to replace it with the final id provided
            //by the response.
            task?.removeInventoryById(waypointId, taskInventoryId)
            task?.assignInventory(item)
            // The temporary id is dropped from memory and the database before the final item is
            // stored, so no stale copy stays under the old id. The task copy above is swapped only
            // when the task is loaded, but cache and database are updated regardless.
            inventoryMemoryStorage.remove(taskInventoryId)
            db.removeInventory(taskId, waypointId, taskInventoryId)
            db.addInventory(item)
            onInventoryChanged(listOf(item))
            BringgLog.info(
                LogTag.INVENTORY_SCAN, "applied scan=$scan" +
                        " replaced temporary item with id [$taskInventoryId] to item=$item"
            )
        } else {
            // fetch local inventory to update it
            val inventoryItem = inventoryMemoryStorage.getInventoryById(item.id)

            if (inventoryItem == null) {
                BringgLog.error(LOG_TAG, "onItemScanned, can't find local item for scan=$scan")
                return
            }

            // updateFrom copies the server values into the local instance and reports whether any
            // differed; only then are cache, cluster copies and database refreshed.
            val wasUpdated = inventoryItem.updateFrom(item)

            if (wasUpdated) {
                onInventoryChanged(listOf(inventoryItem))
            }

            BringgLog.info(
                LogTag.INVENTORY_SCAN,
                "applied scan=$scan to item=$inventoryItem"
            )
        }

        // The local item is already updated at this point, so a missing task only skips the
        // listener notification.
        if (task == null) {
            BringgLog.error(LOG_TAG, "onItemScanned, can't find local task for scan=$scan")
            return
        }

        notifyTaskInventoryChanged(task)
    }

    /**
     * Links a scan string to an existing item and sets its quantity to the given value, instead of
     * adding one per scan as onItemScanned does.
     */
    override fun assignScan(scan: Scan, quantity: Int) {
        if (!shiftStateProvider.isOnShift()) {
            BringgLog.error(
                "assign scan inventoryId=${scan.taskInventoryId}, " +
                        "scan=$scan", "user not on shift"
            )
            return
        }
        val taskId = scan.taskId
        val waypointId = scan.waypointId
        val taskInventoryId = scan.taskInventoryId
        val scanString = scan.scanString

        val inventoryItem = inventoryMemoryStorage.getInventoryById(taskInventoryId)
        if (null == inventoryItem) {
            BringgLog.error(
                LOG_TAG,
                "assignScanToInventoryItem: failed to assign scan to inventory item," +
                        " waypoint is null, taskId=$taskId, waypointId=$waypointId," +
                        " taskInventoryId=$taskInventoryId, scanString=$scanString"
            )
        } else {
            inventoryItem.assignedScanString = scanString
            // With a non-null quantity, applyScanToItem always sets that quantity and sends it to
            // the inventory API, so its return value is not needed here.
            applyScanToItem(
                inventoryItem = inventoryItem,
                isManualScan = scan.isManual,
                quantity = quantity
            )
            inventoryItem.quantity = quantity

            onInventoryChanged(listOf(inventoryItem))

            BringgLog.info(
                LogTag.INVENTORY_SCAN, "assigned scan=$scan" +
                        " to item=$inventoryItem"
            )
        }

        // Looked up even when the item was not found, so listeners are still notified for the task
        // in that case.
        val task = taskProvider.getTaskById(taskId)

        if (task == null) {
            BringgLog.error(
                LOG_TAG, "assignScanToInventoryItem: failed to assign scan" +
                        " to inventory item, task is null, taskId=$taskId, waypointId=$waypointId," +
                        " taskInventoryId=$taskInventoryId, scanString=$scanString"
            )
            return
        }

        notifyTaskInventoryChanged(task)
    }

    /**
     * Keeps every copy of the changed items in step: the memory cache, matching items in clustered
     * tasks' waypoints and in those tasks' own lists, and the database. Only tasks whose cluster
     * copies actually changed are notified here; callers that change other tasks call
     * notifyTaskInventoryChanged themselves.
     */
    override fun onInventoryChanged(items: Collection<InventoryItem>) {
        //keep changed tasks for notification
        val changedTasks = mutableSetOf<Task>()

        // Computed once per call. Tasks without a cluster area are skipped entirely, including the
        // task-level copy update further down.
        val tasksWithClusters = taskProvider.taskList.filter { it.clusterArea != null }
        items.forEach { changedItem ->
            // update cache
            inventoryMemoryStorage.update(changedItem)

            // search for inventory in cluster areas
            tasksWithClusters.forEach { task ->
                // iterate over waypoints in each cluster
                task.clusterArea!!.wayPoints.forEach { waypoint ->
                    // fetch the inventory item in the cluster
                    val clusterInventoryItem = waypoint.getInventoryById(changedItem.id)

                    // Cluster waypoints hold their own item objects, matched by id, so the change
                    // must be copied into them. The updated cluster copy is then written to the
                    // cache as well, after the changed item itself.
                    if (clusterInventoryItem != null) {
                        // change the values of the item in the cluster
                        val wasUpdated = clusterInventoryItem.updateFrom(changedItem)

                        if (wasUpdated) {
                            //update cache from reference in cluster
                            inventoryMemoryStorage.update(clusterInventoryItem)
                            BringgLog.info(
                                LogTag.INVENTORY_QTY_CHANGE,
                                "updated cluster inventory from item=$changedItem," +
                                        " clusterItem=$clusterInventoryItem"
                            )
                            // A task is collected only when a cluster copy really changed; the set
                            // means each task is notified once even if several of its items
                            // changed.
                            changedTasks.add(task)
                        }
                    }
                }

                // The task's own copy is updated too, but its result does not mark the task as
                // changed.
                val taskInventoryItem = task.getInventoryById(changedItem.id)
                if (null != taskInventoryItem) {
                    //scan is not cached separately, so update the list of task's inventory in full
                    taskInventoryItem.updateFrom(changedItem)
                }
            }
        }

        // Every passed item is persisted in one call, whether or not any cluster copy changed.
        db.updateInventoryItems(items)

        // Notifications:
        changedTasks.forEach { notifyTaskInventoryChanged(it) }
    }

    /**
     * Runs after a task's inventory changed. If every item at the current waypoint is rejected and
     * the replacer reports no pending items for that waypoint, the task is cancelled with an
     * inventory-rejection reason. Listeners are notified and the task is saved in every case.
     */
    override fun onTaskInventoryChanged(task: Task) {
        /* Cancel Task After All Items Rejected
         * Will cancel the task if user has rejected all items in the active way point.
         */

        val allItemsRejected = task.allWaypointInventoryRejected(task.currentWayPointId)

        if (allItemsRejected) {
            val hasPendingWaypointItems =
                inventoryReplacer.hasPendingWaypointItems(task.currentWayPointId)
            if (!hasPendingWaypointItems) {
                BringgLog.info(
                    LogTag.TASK_CANCEL,
                    "calling task cancel after all" +
                            " inventory items have been rejected," +
                            " taskId=${task.id}, " +
                            "currentWayPointId=${task.currentWayPointId}"
                )
                val cancellationReason: CancellationReason =
                    InventoryRejectionCancellationReason()

                // Cancellation goes through TaskActions, using the id and otherText of a fresh
                // InventoryRejectionCancellationReason.
                taskActions.cancelTask(
                    task.id,
                    cancellationReason.id,
                    cancellationReason.otherText
                )
            }
        }
        notifyTaskInventoryChanged(task)
        db.updateTask(task)
    }

    /**
     * Sets an item's accepted quantity to acceptedQty. Every outcome, including failures, is
     * reported once through the callback; whether the result counts as a rejection depends on
     * rejectedQuantity after applyItemQuantity applies it.
     */
    override fun applyQuantity(
        inventoryId: Long,
        acceptedQty: Int,
        callback: ResultCallback<InventoryQtyChangeResult>
    ) {
        if (!shiftStateProvider.isOnShift()) {
            BringgLog.error(
                "apply qty inventoryId=$inventoryId",
                "user not on shift"
            )
            callback.onResult(InventoryQtyChangeResult.Error(InventoryQtyChangeResult.ErrorCode.NOT_ONLINE))
            return
        }

        val item = inventoryMemoryStorage.getInventoryById(inventoryId)
        if (null == item) {
            BringgLog.error(
                LOG_TAG,
                "applyQuantity can't find inventory id[$inventoryId] in memory"
            )
            callback.onResult(InventoryQtyChangeResult.Error(InventoryQtyChangeResult.ErrorCode.ITEM_NOT_FOUND))
            return
        }

        applyItemQuantity(item, acceptedQty, callback)
    }

    /**
     * Accepts the item's full originalQuantity by delegating to applyItemQuantity; the item must
     * be in the memory cache.
     */
    override fun acceptAllQuantity(
        inventoryId: Long,
        callback: ResultCallback<InventoryQtyChangeResult>
    ) {
        val item = inventoryMemoryStorage.getInventoryById(inventoryId)
        if (null == item) {
            BringgLog.error(
                LOG_TAG,
                "applyQuantity can't find inventory id[$inventoryId] in memory"
            )
            callback.onResult(InventoryQtyChangeResult.Error(InventoryQtyChangeResult.ErrorCode.ITEM_NOT_FOUND))
            return
        }

        applyItemQuantity(item, item.originalQuantity, callback)
    }

    /**
     * Rejects everything by accepting zero, so it takes the same shift check and validation as
     * applyQuantity.
     */
    override fun rejectAllQuantity(
        inventoryId: Long,
        callback: ResultCallback<InventoryQtyChangeResult>
    ) {
        applyQuantity(inventoryId, 0, callback)
    }

    /**
     * Accepts the item's targetQuantity, whereas acceptAllQuantity uses originalQuantity.
     */
    override fun applyRemainingQuantity(
        inventoryId: Long,
        callback: ResultCallback<InventoryQtyChangeResult>
    ) {
        if (!shiftStateProvider.isOnShift()) {
            BringgLog.error(
                "apply remaining qty inventoryId=$inventoryId",
                "user not on shift"
            )
            callback.onResult(InventoryQtyChangeResult.Error(InventoryQtyChangeResult.ErrorCode.NOT_ONLINE))
            return
        }

        val item = inventoryMemoryStorage.getInventoryById(inventoryId)
        if (null == item) {
            BringgLog.error(
                LOG_TAG,
                "applyRemainingQuantity can't find inventory id[$inventoryId] in memory"
            )
            callback.onResult(InventoryQtyChangeResult.Error(InventoryQtyChangeResult.ErrorCode.ITEM_NOT_FOUND))
            return
        }

        applyItemQuantity(item, item.targetQuantity, callback)
    }

    /**
     * Applies a batch of rejections. Each item with a positive rejected quantity is rejected, its
     * drop-off sibling is adjusted if it is pending, and items are grouped by reason. The callback
     * gets the changed items and the replacer before prices, database and remote updates follow.
     */
    override fun applyRejection(
        updates: Collection<InventoryRejectionUpdate>,
        callback: ResultCallback<InventoryRejectionResult>
    ) {
        if (!shiftStateProvider.isOnShift()) {
            BringgLog.error("apply rejection", "user not on shift")
            return
        }

        // Task lookups are cached by task id across the batch, so each task is fetched from
        // TaskProvider once.
        val tasks = HashMap<Long, Task>()
        // Insertion-ordered set, so an item reached twice in one batch is reported and processed
        // once.
        val changedItems = linkedSetOf<InventoryItem>()
        // Groups rejected items and their drop-off siblings by reason, so the API below gets one
        // call per reason.
        val itemsByRejectionReason =
            hashMapOf<InventoryRejectionReason, MutableCollection<InventoryItem>>()

        // Updates with zero or negative rejected quantity are dropped before any lookup.
        updates.filter { it.rejectedQty > 0 }.forEach { update ->
            val changedItem = inventoryMemoryStorage.getInventoryById(update.inventoryId)
            if (null == changedItem) {
                BringgLog.error(
                    LOG_TAG,
                    "applyRejection can't find inventory in memory for update=$update"
                )
                return@forEach
            }

            var task = tasks[changedItem.taskId]
            if (null == task) {
                task = taskProvider.getTaskById(changedItem.taskId)
            }

            // A missing task is only logged. The item is still rejected below, but findDropOffItem
            // then returns null, so no sibling is adjusted.
            if (null == task) {
                BringgLog.error(
                    LOG_TAG,
                    "applyRejection can't find task in memory for update=$update," +
                            " inventory=$changedItem"
                )
            } else {
                tasks[task.id] = task
            }

            changedItem.reject(update.rejectedQty)
            changedItems.add(changedItem)

            inventoryReplacer.onItemRejected(changedItem)

            BringgLog.info(
                LogTag.INVENTORY_QTY_CHANGE,
                "applyRejection update=$update, updated item=$changedItem"
            )

            // The list for a reason is created on first use.
            val dropOffInventory = itemsByRejectionReason.getOrPut(update.reason, {
                LinkedList<InventoryItem>()
            })
            dropOffInventory.add(changedItem)

            // For a pending item, its drop-off counterpart on another unfinished waypoint is
            // updated too. Without a match, the item stays rejected and grouped, but the sibling
            // step is skipped.
            if (changedItem.isPending) {
                val sibling = findDropOffItem(task, changedItem)
                if (sibling == null) {
                    BringgLog.error(
                        LOG_TAG,
                        "applyRejection can't find drop-off item for pickup rejection," +
                                " pickup item=$changedItem"
                    )
                    return@forEach
                }

                if (changedItem.isFullyRejected()) {
                    sibling.markAsRejectedDropOffInventory()
                } else {
                    // A partial rejection shrinks the sibling to the pending item's target, e.g.
                    // if that targetQuantity is now 7, the sibling's originalQuantity becomes 7.
                    sibling.originalQuantity = changedItem.targetQuantity
                }
                changedItems.add(sibling)

                dropOffInventory.add(sibling)
                BringgLog.info(
                    LOG_TAG,
                    "applyRejection updated dropOff item \npickupItem=$changedItem \n" +
                            "dropOffItem=$sibling"
                )
            }
        }

        // The caller gets the result, even an empty one, before the pricing, database, listener
        // and remote work below runs.
        callback.onResult(InventoryRejectionResult(changedItems, inventoryReplacer))

        if (changedItems.isEmpty()) {
            return
        }

        // Adjusts drop-off items, task prices, cache, database and listeners for everything
        // rejected in this batch.
        handleRejectedInventory(changedItems)

        // One remote call per reason, carrying that reason's id and text together with its items.
        itemsByRejectionReason.forEach { (reason, items) ->
            inventoryApi.updateRejectedInventories(reason.id, reason.reason, items)
        }
    }

    /**
     * Accepts the targetQuantity of every cached item at the waypoint, which lets one scan stand
     * for the whole waypoint. Items whose quantity did not change are left out of the cache,
     * remote and listener updates.
     */
    internal fun applyScanAny(waypointId: Long) {
        if (!shiftStateProvider.isOnShift()) {
            BringgLog.error(
                LOG_TAG,
                "applyScanAny: waypointId=$waypointId user not on shift"
            )
            return
        }

        val allItems = inventoryMemoryStorage.getWaypointInventory(waypointId)

        if (null == allItems || allItems.isEmpty()) {
            BringgLog.error(
                LOG_TAG, "applyScanAny: can't find inventory" +
                        " for waypointId=$waypointId, items=${allItems?.size}"
            )
            return
        }

        val updatedItems = LinkedList<InventoryItem>()
        BringgLog.info(
            LOG_TAG,
            "applyScanAny: wayPointId=$waypointId, items=${allItems.size}"
        )

        // applyQuantity returns false when nothing changed, which keeps unchanged items out of the
        // batch.
        allItems.forEach { inventoryItem ->
            val applied = inventoryItem.applyQuantity(inventoryItem.targetQuantity)
            if (applied) {
                updatedItems.add(inventoryItem)
            }
        }

        if (updatedItems.isEmpty()) return
        onInventoryChanged(updatedItems)
        // Sent as one batch for the waypoint, with no callback.
        inventoryApi.updateInventoryQuantities(waypointId, updatedItems, null)

        // Listeners are notified for the task of the first cached item at the waypoint.
        val task = taskProvider.getTaskById(allItems.first().taskId)
        if (null == task) {
            BringgLog.error(
                LOG_TAG, "applyScanAny: can't find local task" +
                        " for waypointId=$waypointId, items=${allItems.size}"
            )
            return
        }

        notifyTaskInventoryChanged(task)
    }

    /**
     * Accepts remaining quantities for every cached item at the waypoint, but goes through
     * applyInventoryQuantities, so items with open mandatory actions are skipped.
     */
    override fun applyRemainingItems(waypointId: Long) {
        if (!shiftStateProvider.isOnShift()) {
            BringgLog.error(
                LOG_TAG,
                "applyRemainingItems: waypointId=$waypointId user not on shift"
            )
            return
        }

        val allItems = inventoryMemoryStorage.getWaypointInventory(waypointId)

        if (null == allItems || allItems.isEmpty()) {
            BringgLog.error(
                LOG_TAG,
                "applyRemainingItems: can't find inventory for waypointId=$waypointId"
            )
            return
        }

        BringgLog.info(
            LOG_TAG,
            "applyRemainingItems: wayPointId=$waypointId, items=${allItems.size}"
        )

        applyInventoryQuantities(allItems, waypointId)
    }

    /**
     * Checks, in order, shift, task, waypoint, and that the waypoint has inventory, reporting the
     * first failure through the callback with a matching error code. It then hands the flattened
     * item list to the internal overload.
     */
    override fun finishInventoryEditing(
        taskId: Long,
        wayPointId: Long,
        callback: ResultCallback<FinishInventoryEditingResult>
    ) {
        if (!shiftStateProvider.isOnShift()) {
            BringgLog.error(
                LOG_TAG,
                "error completing waypoint inventory - user is not on shift, taskId=$taskId, wayPointId=$wayPointId"
            )
            callback.onResult(FinishInventoryEditingResult.Error(FinishInventoryEditingResult.ErrorCode.NOT_ONLINE))
            return
        }

        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            BringgLog.error(
                LOG_TAG,
                "error completing waypoint inventory - task not found locally, taskId=$taskId, wayPointId=$wayPointId"
            )

            callback.onResult(FinishInventoryEditingResult.Error(FinishInventoryEditingResult.ErrorCode.TASK_NOT_FOUND))
            return
        }

        val waypoint = task.getWayPointById(wayPointId)
        if (waypoint == null) {
            BringgLog.error(
                LOG_TAG, "error completing waypoint inventory -" +
                        " waypoint not found locally, task=$task, wayPointId=$wayPointId"
            )
            callback.onResult(FinishInventoryEditingResult.Error(FinishInventoryEditingResult.ErrorCode.WAYPOINT_NOT_FOUND))
            return
        }

        val waypointInventory =
            waypoint.flattenedInventoryList
        if (waypointInventory.isEmpty()) {
            BringgLog.error(
                LOG_TAG, "error completing waypoint inventory -" +
                        " waypoint has no inventory items, task=$task, waypoint=$waypoint"
            )
            callback.onResult(FinishInventoryEditingResult.Error(FinishInventoryEditingResult.ErrorCode.NO_INVENTORY))
            return
        }

        finishInventoryEditing(waypoint, waypointInventory, callback)
    }

    /**
     * Decides whether a waypoint's inventory can be closed. Items with originalQuantity 0 are
     * ignored. Items neither fully rejected nor auto-rejected as drop-offs are to be confirmed,
     * and of those, must-approve ones with quantity left are remaining. After the mandatory-action
     * check, scan-any or a non-must-approve waypoint may apply quantities in bulk and clear the
     * remaining list. The callback then gets RequiredActions, RemainingItems or Success.
     */
    internal fun finishInventoryEditing(
        waypoint: Waypoint,
        waypointInventory: Collection<InventoryItem>,
        callback: ResultCallback<FinishInventoryEditingResult>
    ) {

        val itemsToConfirm =
            LinkedList<InventoryItem>()
        val remainingInventoryItems =
            LinkedList<InventoryItem>()
        var hasAnyAppliedQty = false
        var anyScannedItem: InventoryItem? = null

        // The second filter does more than select remaining items: it also sets anyScannedItem and
        // hasAnyAppliedQty and fills itemsToConfirm.
        waypointInventory
            // ignore fully rejected inventory, and auto rejected dropOff items
            .filter { item -> item.originalQuantity > 0 }
            .filter { item ->

                if (item.wasScanned()) {
                    // Holds the last scanned item seen; it only serves as a flag and in the log
                    // line.
                    anyScannedItem = item
                }

                if (item.hasAnyAppliedQty()) {
                    hasAnyAppliedQty = true
                }

                when {
                    // Fully rejected items and drop-offs rejected because of their pickup are
                    // neither confirmed nor remaining.
                    item.isDropOffInventoryRejectedByPickupItem || item.isFullyRejected -> false

                    else -> {
                        // Added before the must-approve test, so an item can be in both lists. For
                        // example, an item with remaining quantity at a must-approve waypoint
                        // lands in both, while one with no remaining quantity lands only here.
                        itemsToConfirm.add(item)

                        (waypoint.isMustApproveInventory || item.mustApprove())
                                && item.hasRemainingQty()
                    }
                }
            }
            .forEach { remainingInventoryItems.add(it) }

        // Only items to be confirmed are checked; any item with mandatory actions left blocks
        // completion before any quantities are applied.
        actionProvider.getRemainingMandatoryInventoryActions(itemsToConfirm, object :
            ResultCallback<Map<Inventory, Collection<InventoryActionItem>>> {

            override fun onResult(result: Map<Inventory, Collection<InventoryActionItem>>) {

                if (result.isNotEmpty()) {
                    BringgLog.error(
                        LOG_TAG, "error completing waypoint inventory -" +
                                " required inventory actions left, waypoint=$waypoint," +
                                " remainingActions=$result"
                    )

                    callback.onResult(
                        FinishInventoryEditingResult.RequiredActions(result)
                    )
                    return
                }

                // first, check if we scan any for effective fast applying of all items
                if (configProvider.configuration.allowScanAny() && anyScannedItem != null) {

                    // Taken only when configuration allows scan-any and at least one item was
                    // scanned. The remaining list is cleared because applyScanAny accepts target
                    // quantities for every cached item at the waypoint, not just itemsToConfirm.
                    BringgLog.info(
                        LOG_TAG, "applying scan any config -" +
                                " all items will be applied," +
                                " originallyScannedItem=$anyScannedItem"
                    )
                    applyScanAny(waypoint.id)
                    remainingInventoryItems.clear()
                    hasAnyAppliedQty = true
                }

                // after attempting to apply by scan, we can continue to check by settings
                if (!waypoint.isMustApproveInventory) {
                    // Without must-approve on the waypoint, items that do not need approval
                    // themselves are applied in bulk. The remaining list is then cleared, so
                    // must-approve items with quantity left no longer block Success.
                    BringgLog.info(
                        LOG_TAG, "applying mass inventory qty change -" +
                                " all items will be applied since waypoint isn't must approve"
                    )

                    applyInventoryQuantities(
                        inventoryItems = itemsToConfirm
                            .filter { item -> !item.mustApprove() },
                        waypointId = waypoint.id
                    )

                    remainingInventoryItems.clear()
                    hasAnyAppliedQty = true
                }

                // Reached only when neither bulk path ran and no item had any applied quantity, so
                // the whole confirm list is returned as remaining.
                if (!hasAnyAppliedQty) {
                    BringgLog.error(
                        LOG_TAG, "error completing waypoint inventory -" +
                                " no inventory was applied," +
                                " inventoryItems=$itemsToConfirm"
                    )

                    callback.onResult(
                        FinishInventoryEditingResult.RemainingItems(itemsToConfirm)
                    )
                    return
                }

                // Reached only when some quantity was applied and no bulk path cleared the list,
                // so just the must-approve items with quantity left are returned.
                if (remainingInventoryItems.isNotEmpty()) {
                    BringgLog.error(
                        LOG_TAG, "error completing waypoint inventory -" +
                                " remaining inventory items found," +
                                " remainingItems=$remainingInventoryItems"
                    )

                    callback.onResult(
                        FinishInventoryEditingResult.RemainingItems(remainingInventoryItems)
                    )
                    return
                }

                BringgLog.info(
                    LOG_TAG, "waypoint inventory editing done, waypoint=$waypoint"
                )
                // Success carries only this waypoint.
                callback.onResult(FinishInventoryEditingResult.Success(listOf(waypoint)))
            }
        })
    }

    /**
     * Adds one to an item's accepted quantity unless it is fully applied; the returned LiveData
     * receives exactly one result.
     */
    override fun incrementCurrentQuantity(inventoryId: Long): LiveData<InventoryIncrementQtyResult> {
        if (!shiftStateProvider.isOnShift()) {
            BringgLog.error(
                LOG_TAG, "increaseCurrentQuantity error -" +
                        " user not on shift, inventoryId=$inventoryId"
            )
            // The shift check runs on the caller's thread and returns an already-filled LiveData.
            return MutableLiveData(InventoryIncrementQtyResult.Error(InventoryIncrementQtyResult.ErrorCode.NOT_ONLINE))
        }

        val result = MutableLiveData<InventoryIncrementQtyResult>()

        // Lookup and update run on the computation executor, so results are delivered with
        // postValue rather than setValue.
        executors.computation().execute {
            val inventoryItem = inventoryMemoryStorage.getInventoryById(inventoryId)

            if (null == inventoryItem) {
                BringgLog.error(
                    LOG_TAG, "increaseCurrentQuantity error -" +
                            " item not found, inventoryId=$inventoryId"
                )
                result.postValue(
                    InventoryIncrementQtyResult.Error(InventoryIncrementQtyResult.ErrorCode.ITEM_NOT_FOUND)
                )
                return@execute
            }

            val task = taskProvider.getTaskById(inventoryItem.taskId)

            if (null == task) {
                BringgLog.error(
                    LOG_TAG, "increaseCurrentQuantity error -" +
                            " task not found, inventoryItem=$inventoryItem"
                )
                result.postValue(
                    InventoryIncrementQtyResult.Error(InventoryIncrementQtyResult.ErrorCode.TASK_NOT_FOUND)
                )
                return@execute
            }

            when {
                inventoryItem.isFullyApplied -> {
                    BringgLog.error(
                        LOG_TAG, "increaseCurrentQuantity error - item already applied," +
                                " inventoryItem=$inventoryItem"
                    )

                    result.postValue(
                        InventoryIncrementQtyResult.ItemFullyApplied(inventoryItem)
                    )
                }

                else -> {
                    // One more than the current accepted quantity, e.g. 4 becomes 5. It is sent to
                    // the API before cache, database and listeners are updated.
                    inventoryItem.quantity = inventoryItem.currentQuantity + 1

                    inventoryApi.updateInventoryQuantities(inventoryItem)
                    onInventoryChanged(listOf(inventoryItem))
                    notifyTaskInventoryChanged(task)

                    result.postValue(InventoryIncrementQtyResult.Success(inventoryItem))
                }
            }

        }

        return result
    }

    /**
     * Adding the same listener again has no effect, since the set keeps one entry.
     */
    fun registerInventoryChangedListener(listener: TaskInventoryChangedListener) {
        taskInventoryChangedListeners.add(listener)
    }

    /**
     * Creates an item locally right away, then on the server. The LiveData first holds
     * LocalInventoryCreated and later RemoteInventoryCreated or a remote error. The early results
     * use setValue, which LiveData allows only on the main thread, so this must be called there.
     */
    override fun createInventory(inventoryBuilder: InventoryBuilder): LiveData<CreateInventoryResult> {
        val result = MutableLiveData<CreateInventoryResult>()

        if (!shiftStateProvider.isOnShift()) {
            result.value = CreateInventoryResult.Error(CreateInventoryResult.ErrorCode.NOT_ONLINE)
            BringgLog.error(LOG_TAG, "createInventory: user not on shift")
            return result
        }

        val task = taskProvider.getTaskById(inventoryBuilder.taskId)
        if (task == null) {
            result.value = CreateInventoryResult.Error(CreateInventoryResult.ErrorCode.TASK_NOT_FOUND)

            BringgLog.error(
                LOG_TAG, "createInventory: task not found." +
                        " id = [${inventoryBuilder.taskId}]"
            )
            return result
        }

        val waypoint = task.getWayPointById(inventoryBuilder.waypointId)
        if (waypoint == null) {
            result.value = CreateInventoryResult.Error(CreateInventoryResult.ErrorCode.WAYPOINT_NOT_FOUND)

            BringgLog.error(
                LOG_TAG, "createInventory: waypoint not found." +
                        " id = [${inventoryBuilder.waypointId}]"
            )
            return result
        }

        // here create a new local inventory item,
        // update it into the relevant rollups,
        // and then fire off the server request
        val inventory = inventoryBuilder.build()
        // The locally built item joins the task at once, so the task's inventory and pricing
        // reflect it before the server replies.
        task.assignInventory(inventory)

        // if the newly-created inventory has a price, add it to the order total:
        if (task.hasPricing() && inventory.hasPrice()) {
            // Adds the item's cost to both total and balance while deliveryPrice stays the same,
            // e.g. totalPrice 100 and leftToBePaid 40 with a cost of 15 give 115 and 55.
            val newTotalPrice = task.totalPrice.add(inventory.cost)
            // also, the balance should reflect the new price change:
            val newLeftToBePaid = task.leftToBePaid.add(inventory.cost)
            val newDeliveryPrice =
                task.deliveryPrice // delivery price should remain the same
            updateTaskPricing(task, newTotalPrice, newDeliveryPrice, newLeftToBePaid)
        }

        // May cancel the task if every item at its current waypoint is rejected, and saves the
        // task before the server request is made.
        onTaskInventoryChanged(task)
        result.value = CreateInventoryResult.LocalInventoryCreated(inventory)

        // now synchronise to the backend:
        inventoryApi.createInventory(inventory, object : ResultCallback<InventoryItem> {
            // A null response posts REMOTE_ERROR and leaves the local item in place.
            override fun onResult(data: InventoryItem?) {
                if (null == data) {
                    result.postValue(
                        CreateInventoryResult.Error(CreateInventoryResult.ErrorCode.REMOTE_ERROR)
                    )
                    return
                }

                // synchronise the new item to the task
                val taskResponse = taskProvider.getTaskById(data.taskId)
                if (taskResponse != null) {
                    // Copies the local item's fields onto the server's item. A true result means
                    // the two differed, so the merged quantities are sent back to the server.
                    val wasUpdated = data.updateFrom(inventory)
                    // if anything was modified on the inventory after creating it,
                    // then it needs to be updated on the server as well:
                    if (wasUpdated) {
                        inventoryApi.updateInventoryQuantities(data)
                    }

                    // If the merged item carries a scan, the scan is assigned on the server under
                    // the server's item id.
                    if (data.wasScanned()) {
                        scanApi.assignScan(
                            data.taskId,
                            data.wayPointId,
                            data.getId(),
                            data.getScanString(),
                            true
                        )
                    }

                    // The local item is removed using its original waypoint and id and replaced by
                    // the server's item; the task then goes through onTaskInventoryChanged again.
                    taskResponse.removeInventoryById(inventory.wayPointId, inventory.id)
                    taskResponse.assignInventory(data)
                    onTaskInventoryChanged(taskResponse)
                }

                // Posted even when the task is no longer loaded, in which case the local item is
                // not replaced.
                result.postValue(CreateInventoryResult.RemoteInventoryCreated(data))
            }
        })

        return result
    }

    /**
     * Applies field edits from the builder to a cached item. The result LiveData is returned
     * already filled, and nothing is sent when no field changed.
     */
    override fun updateInventory(inventoryBuilder: InventoryBuilder): LiveData<UpdateInventoryResult> {
        if (!shiftStateProvider.isOnShift()) {
            return MutableLiveData(UpdateInventoryResult.Error(UpdateInventoryResult.ErrorCode.NOT_ONLINE))
        }

        val task = taskProvider.getTaskById(inventoryBuilder.taskId)
        val inventory = inventoryMemoryStorage.getInventoryById(inventoryBuilder.id)

        if (inventory == null || task == null) {
            BringgLog.error(
                LOG_TAG,
                "updateInventory: can't find inventory id[${inventoryBuilder}.id] in memory"
            )

            return MutableLiveData(UpdateInventoryResult.Error(UpdateInventoryResult.ErrorCode.INVENTORY_NOT_FOUND))
        }

        // Captured before updateFields so the price difference can be computed afterwards.
        val originalPrice = inventory.cost

        // updateFields reports whether any field differed. When none did, the untouched item comes
        // back as Unchanged and no remote call is made.
        val updated = inventory.updateFields(inventoryBuilder.build())

        if (!updated) {
            BringgLog.info(
                LOG_TAG, "updateInventory: local inventory was not updated (changes not detected). " +
                        "inventory = [$inventoryBuilder]"
            )
            return MutableLiveData(UpdateInventoryResult.Unchanged(inventory))
        }

        // The builder itself is sent, not the merged item, and this happens before prices and
        // listeners are updated.
        inventoryApi.updateInventoryDetails(inventoryBuilder)

        // After updating the price, also update the task's total prices:
        if (inventoryBuilder.price != null && task.hasPricing()) {
            val newTotalPrice: BigDecimal?
            val newLeftToBePaid: BigDecimal?
            // Heads up: this code assumes that delivery price has not been changed!
            val adjustment = inventory.cost.subtract(originalPrice)
            // compareTo ignores scale, so 10.0 and 10.00 count as no change. A cost change from 10
            // to 14, for example, adds 4 to both totalPrice and leftToBePaid and keeps
            // deliveryPrice.
            if (adjustment.compareTo(BigDecimal.ZERO) != 0) {
                newTotalPrice = task.totalPrice.add(adjustment)
                newLeftToBePaid = task.leftToBePaid.add(adjustment)
                updateTaskPricing(task, newTotalPrice, task.deliveryPrice, newLeftToBePaid)
            }
        }

        // Cache, cluster copies and database are updated first, then listeners for the task.
        onInventoryChanged(listOf(inventory))
        notifyTaskInventoryChanged(task)

        return MutableLiveData(UpdateInventoryResult.Updated(inventory))
    }

    /**
     * Since inventory items were rejected, we will have to find their respective dropOff items.
     */
    private fun handleRejectedInventory(changedItems: Collection<InventoryItem>) {
        // Each task and waypoint is fetched once per call and reused for later items.
        val tasks = HashMap<Long, Task>()
        val waypoints = HashMap<Long, Waypoint>()
        val changedItemsByWaypoint =
            hashMapOf<Long, MutableCollection<InventoryItem>>()
        // Per-task total of the rejected items' pricingOnRejection, subtracted from the task's
        // prices after the loop.
        val sumChangesByTask = hashMapOf<Task, BigDecimal>()
        // Items that reach listeners and the database: every item whose task and waypoint were
        // found, plus each drop-off sibling adjusted here. Insertion order is kept and duplicates
        // collapse.
        val updatedTasksForInvokingOrderUpdateCallbacks =
            LinkedHashSet<InventoryItem>(changedItems.size)

        changedItems.forEach { changedItem ->
            // fetch and cache task and waypoint for both pickup and dropOff items
            val taskId = changedItem.taskId
            val wpId = changedItem.wayPointId
            val task = tasks[taskId] ?: taskProvider.getTaskById(taskId)

            if (null == task) {
                BringgLog.error(
                    LOG_TAG, "reject inventory can't find task in memory for" +
                            " inventory=$changedItem"
                )
                // Items whose task or waypoint is missing are skipped completely: no notification,
                // no sibling update and no price change.
                return@forEach
            }
            tasks[task.id] = task

            val waypoint = waypoints[wpId] ?: task.getWayPointById(wpId)

            if (null == waypoint) {
                BringgLog.error(
                    LOG_TAG, "reject inventory can't find waypoint in memory for" +
                            " inventory=$changedItem, task=$task"
                )
                return@forEach
            }

            updatedTasksForInvokingOrderUpdateCallbacks.add(changedItem)
            waypoints[wpId] = waypoint

            // group the changed items by waypoint
            changedItemsByWaypoint[wpId] =
                changedItemsByWaypoint.getOrElse(wpId) { HashSet(changedItems.size) }
                    .apply { add(changedItem) }

            // Same sibling update as in applyRejection. findDropOffItem still matches a sibling
            // whose originalQuantity was already set to the pending item's targetQuantity, so a
            // repeated update writes the same value.
            if (changedItem.isPending) {
                val dropOffLooseInventory = findDropOffItem(task, changedItem)
                if (dropOffLooseInventory == null) {
                    BringgLog.error(
                        LOG_TAG, "updateDropOffQuantity can't find drop-off item" +
                                " for pickup rejection, pickup item=$changedItem"
                    )
                } else {
                    when {
                        changedItem.isFullyRejected -> dropOffLooseInventory.markAsRejectedDropOffInventory()
                        else -> dropOffLooseInventory.originalQuantity = changedItem.targetQuantity
                    }
                    updatedTasksForInvokingOrderUpdateCallbacks.add(dropOffLooseInventory)
                }
            }

            // update task order price
            if (task.hasPricing()) {
                // Amounts from several items of one task add up, e.g. 5 and 3 give 8.
                val originalPrice = changedItem.pricingOnRejection
                if (originalPrice != BigDecimal.ZERO) {
                    sumChangesByTask[task] =
                        sumChangesByTask.getOrElse(task) { BigDecimal.ZERO }.add(originalPrice)
                }
            }

        }

        // Each task's summed amount comes off totalPrice and leftToBePaid while deliveryPrice
        // stays, e.g. a sum of 8 turns 100 and 40 into 92 and 32.
        sumChangesByTask.map {
            val totalPrice = it.key.totalPrice.subtract(it.value)

            val deliveryPrice = it.key.deliveryPrice
            val leftToBePaid = it.key.leftToBePaid.subtract(it.value)
            updateTaskPricing(it.key, totalPrice, deliveryPrice, leftToBePaid)
        }

        /** Notify all changed pickup and dropOff items */
        onInventoryChanged(updatedTasksForInvokingOrderUpdateCallbacks)

        // notify that the tasks' inventory changed
        tasks.forEach { (_, task) -> onTaskInventoryChanged(task) }
    }

    /**
     * After rejection of pickup item, an auto reject needs to be applied to it's drop-off item
     */
    private fun findDropOffItem(
        task: Task?,
        dropOffLooseItem: InventoryItem
    ): InventoryItem? {

        // Returns a match only for a pending item with a known task. It searches waypoints that
        // are neither done nor the item's own, and takes the first non-pending item with the same
        // inventoryId, groupUUID, sku, parentInventoryId and externalId. That item's
        // originalQuantity must equal the pending item's originalQuantity or its targetQuantity;
        // the second choice still finds a sibling already shrunk by an earlier partial rejection.
        return if (task != null && dropOffLooseItem.isPending) {

            // search in all waypoints that aren't done, except the item's own waypoint,
            // to find the matching inventory entity and update it as well
            task.wayPoints
                .filterNot { it.isDone || it.id == dropOffLooseItem.wayPointId }
                .flatMap { it.flattenedInventoryList }
                .firstOrNull { inventoryItem ->

                    // identify the drop off inventory for that pick up:
                    !inventoryItem.isPending && inventoryItem.inventoryId == dropOffLooseItem.inventoryId
                            && inventoryItem.groupUUID == dropOffLooseItem.groupUUID
                            && inventoryItem.sku == dropOffLooseItem.sku && inventoryItem.parentInventoryId == dropOffLooseItem.parentInventoryId
                            && inventoryItem.externalId == dropOffLooseItem.externalId
                            && (inventoryItem.originalQuantity == dropOffLooseItem.originalQuantity || inventoryItem.originalQuantity == dropOffLooseItem.targetQuantity)
                }
        } else {
            // ignore if not a pick up or no task
            null
        }
    }

    /**
     * Calls every registered listener synchronously, on the caller's thread, with the given task.
     */
    private fun notifyTaskInventoryChanged(task: Task) {
        taskInventoryChangedListeners.forEach { listener ->
            listener.onInventoryChanged(task)
        }
    }

    /**
     * Update task prices (in memory, db and remote)
     */
    private fun updateTaskPricing(
        task: Task,
        totalPrice: BigDecimal,
        deliveryPrice: BigDecimal,
        leftToBePaid: BigDecimal
    ) {
        BringgLog.info(
            LOG_TAG, "updateTaskPricing(): totalPrice = [$totalPrice]," +
                    " deliveryPrice = [$deliveryPrice], leftToBePaid = [$leftToBePaid]"
        )

        // The in-memory task keeps the full BigDecimal values; only the database and remote copies
        // are rounded.
        task.setNewPrice(totalPrice, deliveryPrice, leftToBePaid)

        // Rounded half up to two decimals before conversion, e.g. 12.345 becomes 12.35 and 12.344
        // becomes 12.34.
        val totalPriceDouble = totalPrice.setScale(2, RoundingMode.HALF_UP).toDouble()
        val deliveryPriceDouble = deliveryPrice.setScale(2, RoundingMode.HALF_UP).toDouble()
        val leftToBePaidDouble = leftToBePaid.setScale(2, RoundingMode.HALF_UP).toDouble()
        // Database and server get the same rounded values, so they agree with each other.
        db.updateTaskPricing(
            task.id, totalPriceDouble,
            deliveryPriceDouble, leftToBePaidDouble
        )
        taskApi.updatePricing(
            task.id, totalPriceDouble,
            deliveryPriceDouble, leftToBePaidDouble
        )
    }

    private fun applyInventoryQuantities(
        inventoryItems: Collection<InventoryItem>,
        waypointId: Long
    ) {
        // Only items whose accepted quantity differs from their target are considered; if there
        // are none, the mandatory-action check is skipped.
        val changedItems =
            inventoryItems.filter { item -> item.currentQuantity != item.targetQuantity }
        if (changedItems.isEmpty()) {
            BringgLog.info(LOG_TAG, "all items are already fully applied")
            return
        }

        // Quantities are set only inside this callback, after the remaining mandatory actions are
        // known.
        actionProvider.getRemainingMandatoryInventoryActions(changedItems, object :
            ResultCallback<Map<Inventory, Collection<InventoryActionItem>>> {
            override fun onResult(result: Map<Inventory, Collection<InventoryActionItem>>) {
                val updatedItems = LinkedList<InventoryItem>()

                changedItems.forEach { inventoryItem ->
                    val remainingInventoryActions = result[inventoryItem]

                    // An item with no entry or an empty action list is set to its target quantity;
                    // items with actions left are only logged.
                    if (remainingInventoryActions == null || remainingInventoryActions.isEmpty()) {
                        inventoryItem.quantity = inventoryItem.targetQuantity
                        updatedItems.add(inventoryItem)
                    } else {
                        BringgLog.error(
                            LOG_TAG, "can't update qty - item $inventoryItem has remaining" +
                                    " mandatory actions=$remainingInventoryActions"
                        )
                    }
                }

                if (updatedItems.isEmpty()) {
                    return
                }

                onInventoryChanged(updatedItems)
                inventoryApi.updateInventoryQuantities(waypointId, updatedItems, null)

                // Listeners are notified for the task of the first considered item.
                val task = taskProvider.getTaskById(changedItems.first().taskId)
                if (null == task) {
                    BringgLog.error(
                        LOG_TAG, "applyScanAny: can't find local task for" +
                                " waypointId=$waypointId, items=${inventoryItems.size}"
                    )
                    return
                }

                notifyTaskInventoryChanged(task)
            }
        })
    }

    /**
     * update state and quantity of specific inventory
     * depends on [acceptedQty]
     */
    @SuppressWarnings("ReturnCount")
    private fun applyItemQuantity(
        inventoryItem: InventoryItem,
        acceptedQty: Int,
        callback: ResultCallback<InventoryQtyChangeResult>
    ) {
        // Checks, in order, that the task is loaded, that acceptedQty is valid for the item, and
        // that applying it changed anything, reporting each failure together with the item. On
        // success, an item that now has a rejected quantity takes the rejection path; any other
        // item takes a plain update.
        val task = taskProvider.getTaskById(inventoryItem.taskId)
        if (null == task) {
            BringgLog.error(
                LOG_TAG, "applyQuantity can't find task" +
                        " for inventory in memory, item=$inventoryItem"
            )
            callback.onResult(
                InventoryQtyChangeResult.Error(InventoryQtyChangeResult.ErrorCode.TASK_NOT_FOUND, inventoryItem)
            )
            return
        }

        if (!inventoryItem.isValidQuantity(acceptedQty)) {
            BringgLog.error(
                LOG_TAG, "applyQuantity invalid qty change," +
                        " qty=$acceptedQty, item=$inventoryItem"
            )
            callback.onResult(
                InventoryQtyChangeResult.Error(InventoryQtyChangeResult.ErrorCode.INVALID_QUANTITY, inventoryItem)
            )
            return
        }

        val updateApplied = inventoryItem.applyQuantity(acceptedQty)
        if (!updateApplied) {
            BringgLog.error(
                LOG_TAG,
                "applyQuantity no qty change, qty=$acceptedQty, item=$inventoryItem"
            )
            callback.onResult(
                InventoryQtyChangeResult.Error(InventoryQtyChangeResult.ErrorCode.NO_CHANGES_FOUND, inventoryItem)
            )
            return
        }

        BringgLog.info(
            LogTag.INVENTORY_QTY_CHANGE,
            "applyQuantity success, qty=$acceptedQty," +
                    " original=${inventoryItem.originalQuantity}," +
                    " accepted=${inventoryItem.currentQuantity}," +
                    " rejected=${inventoryItem.rejectedQuantity}, item=$inventoryItem"
        )

        when {
            inventoryItem.rejectedQuantity > 0 -> {
                // The replacer is told before handleRejectedInventory, whose
                // onTaskInventoryChanged call consults hasPendingWaypointItems when deciding on
                // cancellation.
                inventoryReplacer.onItemRejected(inventoryItem)

                // Covers the drop-off sibling, task prices, cache, database and listeners, so this
                // path does not call onInventoryChanged or notifyTaskInventoryChanged itself.
                handleRejectedInventory(listOf(inventoryItem))
                inventoryApi.updateInventoryQuantities(
                    inventoryItem.wayPointId, listOf(inventoryItem), null
                )

                // A replaceable item yields Replacement with the replacer instead of Success.
                if (inventoryReplacer.isReplaceable(inventoryItem)) {
                    callback.onResult(
                        InventoryQtyChangeResult.Replacement(inventoryReplacer, inventoryItem)
                    )
                } else {
                    callback.onResult(InventoryQtyChangeResult.Success(inventoryItem))
                }
            }
            else -> {
                // Without a rejection, the order is cache and database, then server, then
                // listeners.
                onInventoryChanged(listOf(inventoryItem))
                inventoryApi.updateInventoryQuantities(inventoryItem)
                notifyTaskInventoryChanged(task)

                callback.onResult(InventoryQtyChangeResult.Success(inventoryItem))
            }
        }
    }

    /**
     * mark the inventory as scanned and update its quantity
     *
     * @return true if anything was applied, false otherwise
     */
    private fun applyScanToItem(
        inventoryItem: InventoryItem,
        isManualScan: Boolean,
        quantity: Int?
    ): Boolean {
        // changed starts true only for an item not scanned before, so a first scan always counts
        // even if the quantity stays the same.
        var changed = !inventoryItem.wasScanned()
        inventoryItem.setAsScanned()

        // a fully scanned item with coc type 0 gets coc type 1 when pending, 0 otherwise
        if ((inventoryItem.getCOCType()
                != null) && inventoryItem.getCOCType() == 0
            && !isManualScan && inventoryItem.currentQuantity >= inventoryItem.originalQuantity
        ) {
            // Only for an automatic scan of an item with COC type 0 whose accepted quantity had
            // reached originalQuantity before this scan adds one. A pending item moves to type 1,
            // and any other item is set to 0 again, which still counts as a change and is saved to
            // the database.
            val newCocType =
                if (inventoryItem.isPending) 1 else 0
            inventoryItem.setCocType(newCocType)
            db.updateInventoryCOCType(inventoryItem, newCocType)
            changed = true
        }

        // if quantity is set, just set it
        if (null != quantity) {
            // An explicit quantity overrides the add-one rule and counts as a change even when it
            // equals the current quantity.
            inventoryItem.quantity = quantity
            changed = true
        } else if (inventoryItem.hasRemainingQty()) {
            // otherwise a scan adds one to the quantity while some remains
            inventoryItem.quantity = inventoryItem.currentQuantity + 1
            changed = true
        }

        // Returning false tells onItemScanned to skip cache, database and listeners.
        if (!changed) {
            BringgLog.warn(LOG_TAG, "scanned inventory, has no changes item=$inventoryItem")
            return false
        }

        // The single remote update for the scan, sent only when something changed.
        inventoryApi.updateInventoryQuantities(inventoryItem)

        return true
    }

}
