/*
 * Handles a driver's scans: it matches a scanned string to a task's inventory items, creates
 * inventory from a scan, attaches scans to waypoints, assigns scan strings to items, unloads items
 * and takes ownership by scan string. Most entry points first check shift state, then resolve the
 * task through TaskProvider and limit candidates to the items valid for one waypoint. A scan
 * string is checked against ScanConfiguration before ScanManager picks the matching item. When
 * nothing matches locally, the lookup moves to the computation executor through ScanLookupTask; a
 * match continues in onInventoryFound. Each new scan goes through recordScan, which writes it to
 * the database, the task and the server in that order.
 */
package evlaria.controllers.scan

import androidx.lifecycle.LiveData
import scan.ScanLookupTask
import evlaria.TaskActions
import evlaria.account.CredentialsProvider
import evlaria.actions.ActionData
import evlaria.connection.http.api.ScanApi
import evlaria.content.ResultCallback
import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.content.inventory.InventoryMemoryStorage
import evlaria.content.inventory.InventoryScanCallback
import evlaria.content.inventory.InventoryScanIntegrator
import evlaria.controllers.InventoryItemActionsProvider
import evlaria.controllers.ScanManager
import evlaria.driver.model.result.FindTaskResult
import evlaria.driver.model.result.InventoryScanResult
import evlaria.driver.model.result.TakeOwnershipResult
import evlaria.logging.BringgLog.Companion.error
import evlaria.logging.BringgLog.Companion.info
import evlaria.logging.LogTag
import evlaria.models.Inventory
import evlaria.models.InventoryGenerator
import evlaria.models.InventoryItem
import evlaria.models.Scan
import evlaria.models.configuration.Configuration
import evlaria.models.configuration.ScanConfiguration
import evlaria.models.configuration.TaskAction
import evlaria.models.scan.ScanData
import evlaria.models.tasks.Task
import evlaria.providers.ConfigProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskProvider
import evlaria.tasks.NoteActions
import evlaria.tasks.TaskChangedListener
import evlaria.util.Executors
import evlaria.util.annotations.Mockable

/**
 * Has no mutable fields of its own; item, task and configuration state live in the injected
 * providers, storage and database, and the scan configuration is read again on each use. Task and
 * helper classes (ScanLookupTask, the closure classes, the result tasks) are handed this executor
 * or the callback so they can continue a flow off the calling thread.
 */
@Mockable
open class ScanActionsExecutor(
    private val configProvider: ConfigProvider,
    internal val credentialsProvider: CredentialsProvider,
    private val shiftStateProvider: ShiftStateProvider,
    private val taskProvider: TaskProvider,
    private val inventoryMemoryStorage: InventoryMemoryStorage,
    private val db: AsyncDBAccessor,
    private val scanApi: ScanApi,
    private val itemActionsProvider: InventoryItemActionsProvider,
    private val taskActions: TaskActions,
    private val noteActions: NoteActions,
    internal val inventoryScanIntegrator: InventoryScanIntegrator,
    private val taskChangedListener: TaskChangedListener,
    @JvmField internal val executors: Executors,
) : ScanActions {

    /**
     * Scan with explicit ids. If the task is unknown and taskId is not positive, it falls back to
     * a cluster task holding the scanned item. Errors and length problems go to the callback; a
     * found item continues in onInventoryFound with no action data.
     */
    override fun scan(taskId: Long, wayPointId: Long, scanData: ScanData, callback: ScanCallback) {
        if (!shiftStateProvider.isOnShift) {
            error("scan taskId=$taskId, wayPointId=$wayPointId", "user not on shift")
            callback.onError(InventoryScanResult.ErrorCode.NOT_ONLINE)
            return
        }

        val scanString = scanData.scanString
        val taskById = taskProvider.getTaskById(taskId)
        val task: Task?
        val wayPointIdToUse: Long
        // Only a taskId of zero or less allows the cluster fallback. A positive id that is not
        // found locally leaves task null and ends in TASK_NOT_FOUND below.
        if (taskById != null || taskId > 0) {
            // task exists, or there is an associate taskId so we do not need to fake it
            task = taskById
            wayPointIdToUse = wayPointId
        } else {
            // task not found, do a best effort to find a cluster task
            task = taskProvider.taskList.filter { it.isCluster }.firstOrNull {
                it.getFlattenedInventoryHierarchy().any { it.originalQuantity > 0 && scanString == it.getScanString() }
            }

            // The caller's wayPointId may not belong to the found cluster task, so the task's
            // current waypoint is used to pick its valid items.
            wayPointIdToUse = if (task != null) {
                // if we have a cluster task found by scan string, we need to use its actual way point id
                task.currentWayPointId
            } else {
                wayPointId
            }

            info("ScanActions", "trying to find cluster task for scan string=$scanString, taskId=$taskId, foundClusterByScanString=$task")
        }

        if (task == null) {
            error("ScanActions", "scan string=$scanString, taskId=$taskId, waypointId=$wayPointId, task could not be found locally")
            callback.onError(InventoryScanResult.ErrorCode.TASK_NOT_FOUND)
            return
        }

        val validItems = task.getValidInventoriesByWayPointId(wayPointIdToUse)

        // validateScanString has already reported the problem through the callback, so this path
        // only logs and returns.
        if (!validateScanString(scanString, validItems, callback)) {
            error("ScanActions", "invalid scan string=$scanString, waypointId=$wayPointIdToUse, foundItems=${validItems.size} task=$task")
            return
        }

        // A null result means no valid item of this waypoint matched under the configured scan
        // options.
        val matchedScan = ScanManager.findScannedInventory(InventoryScanOptions(scanConfig), scanString, validItems)

        if (matchedScan == null) {
            // The unmatched string is looked up off the calling thread; ScanLookupTask gets this
            // executor and the callback to finish the flow.
            executors.computation().execute(
                ScanLookupTask(this, scanString, callback)
            )
        } else {
            // actionData is null here, so onInventoryFound marks no TAKE_SCAN question done.
            onInventoryFound(task, matchedScan, scanData, null, callback)
        }
    }

    /**
     * Action-driven scan. It requires a non-blank scan name when the action demands one. A
     * TAKE_SCAN on a specific inventory item accepts only that item; any other action follows the
     * general match-or-lookup path.
     */
    override fun scan(actionData: ActionData, scanData: ScanData, callback: ScanCallback) {
        if (!shiftStateProvider.isOnShift) {
            error("scan scanData=$scanData, actionData=$actionData", "user not on shift")
            callback.onError(InventoryScanResult.ErrorCode.NOT_ONLINE)
            return
        }

        val scanName = scanData.scanName
        // Both null and whitespace-only names such as "  " are rejected.
        if (actionData.mustAddScanName() && (scanName == null || scanName.isBlank())) {
            error("ScanActions", "scan action requires scan name parameter, scanName=$scanName, action=$actionData")
            callback.onError(InventoryScanResult.ErrorCode.INVALID_SCAN_NAME)
            return
        }

        val taskId = actionData.taskId
        val waypointId = actionData.wayPointId
        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            callback.onError(InventoryScanResult.ErrorCode.TASK_NOT_FOUND)
            return
        }

        // taskInventoryId 0 means the action is not tied to one item, so that case skips this
        // branch.
        if (TaskAction.TAKE_SCAN == actionData.actionItem.taskAction && actionData.taskInventoryId != 0L) {
            // take-scan action on a specific inventory item
            val inventoryItem = inventoryMemoryStorage.getInventoryById(actionData.taskInventoryId)

            if (inventoryItem == null) {
                error("ScanActions", "scan action with invalid inventory item, actionData=$actionData, scanData=$scanData")
                // The TAKE_SCAN question is marked done before ITEM_NOT_FOUND is reported.
                markTakeScanDone(actionData)
                callback.onError(InventoryScanResult.ErrorCode.ITEM_NOT_FOUND)
                return
            }

            val config = configProvider.configuration
            // With ad-hoc scanning allowed and no scan yet assigned, the scanned string becomes
            // the item's scan for its whole remainingQuantity. No matching against the task's
            // items happens on this branch.
            if(config.adHocScanningConfig.allowAdHocScanWhenEditingInventory && !inventoryItem.hasAssignedScan()) {
                noteActions.markDoneQuestion(actionData)
                assignScanString(inventoryItem, inventoryItem.remainingQuantity, scanData, actionData.actionId)
                callback.onScanSuccess(inventoryItem)
            } else {
                val validItems = task.getValidInventoriesByWayPointId(actionData.wayPointId)

                val scanString = scanData.scanString
                if (!validateScanString(scanString, validItems, callback)) {
                    error("ScanActions", "invalid scan string=$scanString")
                    return
                }

                val matchedScan = ScanManager.findScannedInventory(InventoryScanOptions(scanConfig), scanData.scanString, validItems)

                // Matching another item, or none, is reported as a wrong scan carrying the match,
                // which may be null. Only a match with the same id as the action's item counts.
                if (matchedScan == null || matchedScan.id != actionData.taskInventoryId) {
                    callback.onWrongItemScanned(matchedScan)
                } else {
                    // The item passed on is the one from memory storage, with the same id as
                    // matchedScan.
                    onInventoryFound(task, inventoryItem, scanData, actionData, callback)
                }
            }
            return
        }

        // Not an item-specific TAKE_SCAN: same validation, match and lookup steps as the id-based
        // scan, but with actionData passed along.
        val validItems = task.getValidInventoriesByWayPointId(waypointId)

        val scanString = scanData.scanString
        if (!validateScanString(scanString, validItems, callback)) {
            error("ScanActions", "invalid scan string=$scanString")
            return
        }

        val matchedScan = ScanManager.findScannedInventory(InventoryScanOptions(scanConfig), scanString, validItems)

        if (matchedScan == null) {
            executors.computation().execute(
                ScanLookupTask(this, scanString, callback)
            )
        } else {
            info(LogTag.INVENTORY_SCAN, "scan success: id:${matchedScan.getId()}")
            onInventoryFound(task, matchedScan, scanData, actionData, callback)
        }
    }

    /**
     * Async form: after the shift check, FindTaskByScanStringTask runs on the computation executor
     * with this executor and the callback.
     */
    override fun findTaskByInventoryScanString(scanString: String, callback: ResultCallback<FindTaskResult>) {
        if (!shiftStateProvider.isOnShift) {
            error("scanWithoutMatchingItem scanString=$scanString", "user not on shift")
            callback.onResult(FindTaskResult(null, FindTaskResult.Error.NOT_ONLINE))
            return
        }

        executors.computation().execute(
            FindTaskByScanStringTask(this, scanString, callback)
        )
    }

    // looks for a non-cluster task holding an item with a remaining original quantity that matches the scan string
    fun findTaskByInventoryScanString(scanString: String): Task? {
        // Only non-cluster tasks are searched, with exact string equality and a positive
        // originalQuantity. ScanManager then picks among those candidates, and the task is fetched
        // again by the chosen item's taskId.
        val matchingItems = taskProvider.taskList.filter { !it.isCluster }.flatMap { task ->
            task.getFlattenedInventoryHierarchy().filter { inventoryItem ->
                inventoryItem.originalQuantity > 0 && inventoryItem.getScanString() == scanString
            }
        }
        val item = if (matchingItems.isEmpty()) null else ScanManager.findScannedInventory(InventoryScanOptions(scanConfig), scanString, matchingItems)
        return if (item != null) taskProvider.getTaskById(item.taskId) else null
    }

    /**
     * An actionId of 0L marks an inventory item created without an action.
     */
    override fun createInventoryItem(taskId: Long, waypointId: Long, scanData: ScanData, callback: ResultCallback<InventoryScanResult>) {
        createInventoryFromScan(taskId, waypointId, 0L, scanData, callback)
    }

    override fun createInventoryItem(actionData: ActionData, scanData: ScanData, callback: ResultCallback<InventoryScanResult>) {
        createInventoryFromScan(actionData.taskId, actionData.wayPointId, actionData.actionId, scanData, callback)
    }

    /**
     * Applies a scan action either to one inventory item or, when taskInventoryId is 0, to the
     * waypoint itself. The outcome comes back as InventoryScanResult: Success, Error or
     * ScanAddedToWaypoint.
     */
    override fun applyScanAction(actionData: ActionData, scanData: ScanData, callback: ResultCallback<InventoryScanResult>) {
        if (!shiftStateProvider.isOnShift) {
            error("ScanActions", "scan action error - user not on shift, scanData=${scanData}, actionData=${actionData}")
            callback.onResult(InventoryScanResult.Error(null, InventoryScanResult.ErrorCode.NOT_ONLINE))
            return
        }

        val scanName = scanData.scanName
        if (actionData.mustAddScanName() && (scanName == null || scanName.isBlank())) {
            error("ScanActions", "scan action requires scan name parameter, scanName=$scanName, action=$actionData")
            callback.onResult(InventoryScanResult.Error(null, InventoryScanResult.ErrorCode.INVALID_SCAN_NAME))
            return
        }

        val task: Task = taskProvider.getTaskById(actionData.taskId) ?: run {
            error("ScanActions", "scan action error - task not found, scanData=${scanData}, actionData=${actionData}")
            callback.onResult(InventoryScanResult.Error(null, InventoryScanResult.ErrorCode.TASK_NOT_FOUND))
            return
        }

        if (actionData.taskInventoryId != 0L) {
            // The TAKE_SCAN question is marked done before the item checks, so it is also marked
            // done when the item is missing or already scanned.
            markTakeScanDone(actionData)

            val item = task.getInventoryById(actionData.taskInventoryId)
            info(LogTag.INVENTORY_SCAN, "scan actionData=$actionData, found item=$item")

            if (item == null) {
                error(LogTag.INVENTORY_SCAN, "item not found actionData=$actionData, found item=$item")
                callback.onResult(InventoryScanResult.Error(null, InventoryScanResult.ErrorCode.ITEM_NOT_FOUND))
                return
            }
            if (item.hasAssignedScan()) {
                error(LogTag.INVENTORY_SCAN, "item already scanned actionData=$actionData, found item=$item")
                // The already scanned item goes back with the error so the caller can show it.
                callback.onResult(InventoryScanResult.Error(item, InventoryScanResult.ErrorCode.ITEM_ALREADY_SCANNED))
                return
            }

            // The integrator learns of the scan before the scan is recorded and sent to the
            // server.
            inventoryScanIntegrator.onItemScanned(item, scanData.isManual)

            val scan = Scan(
                item,
                credentialsProvider.userId,
                scanData.scanString,
                scanData.isManual,
                actionData.actionId
            )
            recordScan(scan, task, scanData.scanName)

            callback.onResult(InventoryScanResult.Success(item))
        } else {
            // Waypoint-level scan: the two zeros leave it without an inventory item. In this
            // branch the question is marked done only after recording.
            val scan = Scan(
                actionData.taskId,
                actionData.wayPointId,
                0,
                0,
                credentialsProvider.userId,
                scanData.scanString,
                scanData.isManual,
                actionData.actionId
            )
            recordScan(scan, task, scanData.scanName)

            markTakeScanDone(actionData)
            callback.onResult(InventoryScanResult.ScanAddedToWaypoint(scan))
        }
    }

    /**
     * Records a waypoint scan that is not tied to any action (actionId 0L) or inventory item, and
     * reports it as WaypointScanResult.
     */
    override fun attachScan(taskId: Long, waypointId: Long, scanData: ScanData, callback: ResultCallback<WaypointScanResult>) {
        if (!shiftStateProvider.isOnShift) {
            error("addScan scanData=$scanData", "user not on shift")
            callback.onResult(WaypointScanResult.Error(WaypointScanResult.ErrorCode.NOT_ONLINE))
            return
        }

        val task = taskProvider.getTaskById(taskId) ?: run {
            error(
                "ScanActions",
                "apply waypoint scan ERROR scanData=$scanData, taskId=$taskId, waypointId=$waypointId - task not found locally"
            )
            callback.onResult(WaypointScanResult.Error(WaypointScanResult.ErrorCode.TASK_NOT_FOUND))
            return
        }

        val scan = Scan(
            taskId,
            waypointId,
            0,
            0,
            credentialsProvider.userId,
            scanData.scanString,
            scanData.isManual,
            0L
        )
        recordScan(scan, task, scanData.scanName)

        callback.onResult(WaypointScanResult.Success(scan))
    }

    /**
     * Has no callback: when off shift or given a blank scan string, it only logs and returns.
     * Otherwise it updates in-memory inventory through the integrator, then the database, then the
     * server, all with the same quantity and ids.
     */
    override fun assignScanString(item: Inventory, quantity: Int, scanData: ScanData, actionId: Long) {
        if (!shiftStateProvider.isOnShift) {
            error("assign scan, item=$item", "user not on shift")
            return
        }

        val scanString = scanData.scanString
        if(scanString.isBlank()) {
            error("ScanActions", "assignScan: scanString is empty")
            return
        }

        val scan = Scan(
            item.taskId,
            item.wayPointId,
            item.inventoryId,
            item.id,
            credentialsProvider.userId,
            scanString,
            scanData.isManual,
            actionId
        )

        val taskId = scan.taskId
        val wayPointId = scan.waypointId
        val inventoryId = scan.taskInventoryId

        inventoryScanIntegrator.assignScan(scan, quantity)
        db.assignScanToInventory(taskId, wayPointId, inventoryId, scanString, quantity)
        scanApi.assignScan(taskId, wayPointId, inventoryId, scanString, scanData.isManual)
    }

    /**
     * Unloads one item found in memory storage. unload() returning false means the item was
     * already unloaded, which is reported as ALREADY_UNLOADED.
     */
    override fun unloadInventory(inventoryId: Long, scanData: ScanData, callback: ResultCallback<InventoryScanResult>) {
        if (!shiftStateProvider.isOnShift) {
            error("can't unload while off shift, inventoryId=$inventoryId", "user not on shift")
            // As in the other entry points, going off shift here reports NOT_ONLINE through the
            // callback.
            callback.onResult(InventoryScanResult.Error(null, InventoryScanResult.ErrorCode.NOT_ONLINE))
            return
        }

        val inventoryItem = inventoryMemoryStorage.getInventoryById(inventoryId)
        if (inventoryItem == null) {
            error("ScanActions", "unload: can't unload - local inventory item is null, inventoryId=$inventoryId")
            callback.onResult(InventoryScanResult.Error(null, InventoryScanResult.ErrorCode.ITEM_NOT_FOUND))
            return
        }
        if (!inventoryItem.unload()) {
            error("ScanActions", "unload: can't unload - local inventory item is already unloaded, item=$inventoryItem")
            callback.onResult(InventoryScanResult.Error(inventoryItem, InventoryScanResult.ErrorCode.ALREADY_UNLOADED))
            return
        }
        info(LogTag.INVENTORY_SCAN, "unload inventory=$inventoryItem")
        // Success is reported as soon as the local unload succeeds, before the server call is
        // made.
        callback.onResult(InventoryScanResult.Success(inventoryItem))

        scanApi.unload(
            inventoryItem.getTaskId(),
            inventoryItem.wayPointId,
            scanData.scanString,
            inventoryItem.id
        )
    }

    /**
     * Goes straight to the server with no shift check; the caller observes the result through the
     * returned LiveData.
     */
    override fun takeOwnershipAndAddScan(scanData: ScanData): LiveData<TakeOwnershipResult> {
        return scanApi.takeOwnershipOnScan(scanData.scanString)
    }

    /**
     * A getter rather than a stored value, so each access reflects the current configuration.
     */
    private val scanConfig: ScanConfiguration
        get() {
            val config: Configuration = configProvider.configuration
            return config.scanConfig
        }

    /**
     * Builds a new inventory item from the scanned string, attaches it to the task and stores it.
     * If the task is not accepted yet, the acceptance request comes first and a closure carries
     * the scan, the new item and the callback. Otherwise the scan is recorded at once and the
     * result is posted on the main thread.
     */
    private fun createInventoryFromScan(taskId: Long, waypointId: Long, actionId: Long, scanData: ScanData, callback: ResultCallback<InventoryScanResult>) {
        if (!shiftStateProvider.isOnShift) {
            error("createInventoryFromScan scanData=$scanData, taskId=$taskId, waypointId=$waypointId", "user not on shift")
            callback.onResult(InventoryScanResult.Error(null, InventoryScanResult.ErrorCode.NOT_ONLINE))
            return
        }

        val task = taskProvider.getTaskById(taskId) ?: run {
            error(
                "ScanActions",
                "createInventoryFromScan ERROR scanData=$scanData, taskId=$taskId, waypointId=$waypointId - task not found locally"
            )
            callback.onResult(InventoryScanResult.Error(null, InventoryScanResult.ErrorCode.TASK_NOT_FOUND))
            return
        }

        val newItem = InventoryGenerator.createInventoryFromScanString(task, waypointId, scanData.scanString, scanData.scanName)
        val scan = Scan(
            newItem,
            credentialsProvider.userId,
            scanData.scanString,
            scanData.isManual,
            actionId
        )

        task.assignInventory(newItem)
        db.addInventory(newItem)
        // recordScan is called directly only in the accepted branch; for an unaccepted task the
        // scan is handed to the closure given to accept.
        if (!task.isAccepted) {
            taskActions.accept(
                task.id,
                task.isFuture,
                ScanActionsExecutorCreateInventoryFromScanClosure(
                    this,
                    callback,
                    newItem,
                    task,
                    scan,
                    scanData
                ))
        } else {
            recordScan(scan, task, scanData.scanName)
            executors.mainThread().execute(
                InventoryCreatedResultTask(callback, newItem)
            )
        }
    }

    /**
     * Order: database first, then the task's own scan list and its change notification (skipped
     * when task is null), then the server request. InventoryScanCallback receives the scan and the
     * integrator.
     */
    internal fun recordScan(scan: Scan, task: Task?, scanName: String?) {
        db.addScan(scan)

        if (task != null) {
            task.addScan(scan)
            taskChangedListener.onTaskChanged(task)
        }

        scanApi.scan(scan, scanName, InventoryScanCallback(scan, inventoryScanIntegrator))
    }

    // when partial scan codes are allowed, the scan string must be long enough to match a single item
    private fun validateScanString(scanString: String, items: Collection<InventoryItem>, callback: ScanCallback): Boolean {
        // With partial codes disabled, every string passes. With them enabled, two checks can
        // fail; each reports the needed length through onQueryLengthTooShort and returns false.
        if (scanConfig.isAllowPartialScanCode) {
            val requiredLength = scanConfig.minRequiredScanCodeLength
            // Example: minRequiredScanCodeLength=4 and scan "123" → onQueryLengthTooShort(4),
            // false.
            if (scanString.length < requiredLength) {
                error("ScanActions", "scanString length lower than configuration required length, requiredLength:$requiredLength")
                callback.onQueryLengthTooShort(requiredLength)
                return false
            }

            val options = InventoryScanOptions(scanConfig)
            // a partial scan string that matches more than one item is rejected
            val requiredUniqueLength = ScanManager.getMinDigitsForUniqueness(options, scanString, items.toList())
            // A positive value is the number of digits needed to single out one item among the
            // candidates; 0 or less means the string is already unique enough.
            if (requiredUniqueLength > 0) {
                error("ScanActions", "scanString length lower than unique items required length, requiredLength:$requiredUniqueLength")
                callback.onQueryLengthTooShort(requiredUniqueLength)
                return false
            }
        }

        return true
    }

    private fun onInventoryFound(task: Task, foundItem: InventoryItem, scanData: ScanData, actionData: ActionData?, callback: ScanCallback) {
        // an already scanned item with a unique scan code and a current quantity needs no further actions
        val configuration = configProvider.configuration
        val isSingleCodeForItemsOnly = configuration.isScanCodeUnique
        val isScanned = foundItem.wasScanned()
        // Unscanned items always take the question path. For scanned items: unique code with
        // currentQuantity 2 → false; non-unique code with 1 remaining → true; nothing remaining →
        // false.
        val shouldQuestionMarkDoneRemainingQty = if (isScanned && isSingleCodeForItemsOnly && foundItem.currentQuantity > 0) {
            false
        } else if (isScanned && foundItem.hasRemainingQty()) {
            true
        } else {
            !isScanned || foundItem.hasRemainingQty()
        }

        if (shouldQuestionMarkDoneRemainingQty) {
            // The TAKE_SCAN question is not marked done here. The closure gets the callback, item,
            // action data and task to continue once the remaining mandatory actions are known.
            itemActionsProvider.getRemainingMandatoryInventoryActions(foundItem, ScanActionsExecutorOnInventoryFoundClosure(
                this,
                callback,
                foundItem,
                actionData,
                scanData,
                task
            ))
        } else {
            // No further item actions are needed, so the question is closed and the found item is
            // posted to the callback on the main thread.
            markTakeScanDone(actionData)
            executors.mainThread().execute(
                InventoryFoundResultTask(
                    callback,
                    foundItem
                )
            )
        }
    }

    /**
     * Does nothing for a null actionData or for actions other than TAKE_SCAN, so callers may pass
     * either freely.
     */
    internal fun markTakeScanDone(actionData: ActionData?) {
        if (actionData != null && TaskAction.TAKE_SCAN == actionData.actionItem.taskAction) {
            noteActions.markDoneQuestion(actionData)
        }
    }
}
