/*
 * Runs the driver-side inventory scan flows: creating an item from a scan, assigning a scan string
 * to an existing item, unloading, finding a matching item at a waypoint, and marking an item
 * scanned. Each public method first rejects a blank scan string (and, except
 * findFirstRemainingItem, an off-shift user) by returning a LiveData that already holds an error;
 * otherwise it returns an empty LiveData that is filled later. Lookups and changes run on the
 * computation executor and deliver results with postValue, while createInventory relays the
 * outcome of InventoryActions through an observer. The scan paths that end in success go through
 * applyScan, which marks the item, records a Scan on its task, persists the task, notifies
 * listeners and sends the scan to the server.
 */
package evlaria.controllers.scan

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import evlaria.account.CredentialsProvider
import evlaria.connection.http.api.ScanApi
import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.content.inventory.CreateInventoryResult
import evlaria.content.inventory.InventoryActions
import evlaria.content.inventory.InventoryMemoryStorage
import evlaria.driver.model.result.CreateInventoryScanResult
import evlaria.driver.model.result.DriverScanResult
import evlaria.driver.model.result.FindInventoryScanResult
import evlaria.driver.model.result.UnloadInventoryResult
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.models.InventoryBuilder
import evlaria.models.InventoryItem
import evlaria.models.Scan
import evlaria.models.scan.ScanData
import evlaria.models.tasks.Task
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskProvider
import evlaria.storage.db.TasksStorage
import evlaria.tasks.TaskChangedListener
import evlaria.util.Executors
import evlaria.util.annotations.Mockable
import org.json.JSONObject

/**
 * Every collaborator is an internal val, so tests and
 * InventoryScansExecutorUnloadInventoryClosure, which receives this instance, can reach them
 * directly.
 */
@Mockable
internal class InventoryScansExecutor(
        internal val credentialsProvider: CredentialsProvider,
        internal val shiftStateProvider: ShiftStateProvider,
        internal val taskProvider: TaskProvider,
        internal val inventoryMemoryStorage: InventoryMemoryStorage,
        internal val storage: TasksStorage,
        internal val scanApi: ScanApi,
        internal val inventoryActions: InventoryActions,
        internal val taskChangedListener: TaskChangedListener,
        internal val executors: Executors) : InventoryScanActions {

    /**
     * Checks run in a fixed order (shift, then blank scan, then task existence), so a request
     * failing several checks reports only the first; for example, an off-shift user with a blank
     * scan gets NOT_ONLINE, not INVALID_SCAN.
     */
    override fun createInventory(inventoryBuilder: InventoryBuilder, scanData: ScanData): LiveData<CreateInventoryScanResult> {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(LogTag.INVENTORY_SCAN, "createInventoryFromScan error - user not on shift, scanData=$scanData, builder=$inventoryBuilder")
            return MutableLiveData<CreateInventoryScanResult>(CreateInventoryScanResult.Error(CreateInventoryScanResult.ErrorCode.NOT_ONLINE))
        }

        if (scanData.scanString.isBlank()) {
            BringgLog.error(LogTag.INVENTORY_SCAN, "createInventoryFromScan error - scan string can't be empty, scanData=$scanData, builder=$inventoryBuilder")
            return MutableLiveData<CreateInventoryScanResult>(CreateInventoryScanResult.Error(CreateInventoryScanResult.ErrorCode.INVALID_SCAN))
        }

        if (taskProvider.getTaskById(inventoryBuilder.taskId) == null) {
            BringgLog.error(LogTag.INVENTORY_SCAN, "createInventoryFromScan error - task not found, scanData=$scanData, builder=$inventoryBuilder")
            return MutableLiveData<CreateInventoryScanResult>(CreateInventoryScanResult.Error(CreateInventoryScanResult.ErrorCode.TASK_NOT_FOUND))
        }

        val data = MutableLiveData<CreateInventoryScanResult>()
        val controllerData = inventoryActions.createInventory(inventoryBuilder)

        // observeForever has no lifecycle owner, so the observer stays attached until a terminal
        // result removes it; LiveData requires this call on the main thread, which also lets
        // onChanged set data.value directly.
        controllerData.observeForever(object : Observer<CreateInventoryResult> {
            override fun onChanged(result: CreateInventoryResult) {
                when (result) {
                    is CreateInventoryResult.RemoteInventoryCreated -> {
                        data.value = onInventoryCreated(result, scanData)
                        // Removal happens only for RemoteInventoryCreated and Error; a
                        // LocalInventoryCreated result only logs and keeps the observer waiting
                        // for the server outcome.
                        controllerData.removeObserver(this)
                    }

                    is CreateInventoryResult.Error -> {
                        data.value = CreateInventoryScanResult.InventoryCreationFailed(result.error)
                        controllerData.removeObserver(this)
                        BringgLog.error(LogTag.INVENTORY_SCAN, "error creating inventory, result=$result, scanData=$scanData, inventoryBuilder=$inventoryBuilder")
                    }

                    is CreateInventoryResult.LocalInventoryCreated -> {
                        BringgLog.info(LogTag.INVENTORY_SCAN, "local inventory added, item=${result.inventory}")
                    }
                }
            }
        })

        return data
    }

    /**
     * Looks the task up again using the created inventory's own taskId and takes the item from
     * that task, so the scan is applied to the item as the task holds it; a missing task or item
     * yields an error instead of Success.
     */
    internal fun onInventoryCreated(result: CreateInventoryResult.RemoteInventoryCreated, scanData: ScanData): CreateInventoryScanResult {
        val task = taskProvider.getTaskById(result.inventory.taskId)

        return if (task == null) {
            BringgLog.error(LogTag.INVENTORY_SCAN, "createInventoryFromScan error - task not found, scanData=$scanData, item=${result.inventory}")
            CreateInventoryScanResult.Error(CreateInventoryScanResult.ErrorCode.TASK_NOT_FOUND)
        } else {
            val foundItem = task.getInventoryById(result.inventory.id)
            if (foundItem == null) {
                BringgLog.error(LogTag.INVENTORY_SCAN, "createInventoryFromScan error - item not found, scanData=$scanData, item=${result.inventory}")
                CreateInventoryScanResult.Error(CreateInventoryScanResult.ErrorCode.ITEM_NOT_FOUND)
            } else {
                applyScan(scanData, task, foundItem)
                CreateInventoryScanResult.Success(task, foundItem)
            }
        }
    }

    override fun assignScanString(inventoryId: Long, scanData: ScanData): LiveData<DriverScanResult> {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(LogTag.INVENTORY_SCAN, "assign scan error - user not on shift, itemId=$inventoryId, scanData=$scanData")
            return MutableLiveData<DriverScanResult>(DriverScanResult.Error(DriverScanResult.ErrorCode.NOT_ONLINE))
        }

        val scanString = scanData.scanString

        if (scanString.isBlank()) {
            BringgLog.error(LogTag.INVENTORY_SCAN, "assign scan error - scan string can't be empty, itemId=$inventoryId, scanData=$scanData")
            return MutableLiveData<DriverScanResult>(DriverScanResult.Error(DriverScanResult.ErrorCode.INVALID_SCAN))
        }

        val data = MutableLiveData<DriverScanResult>()

        // Everything after the up-front checks runs off the calling thread, so results reach
        // observers through postValue and each early exit uses return@execute to end only this
        // block.
        executors.computation().execute {
            val itemToScan = inventoryMemoryStorage.getInventoryById(inventoryId)

            if (itemToScan == null) {
                BringgLog.error(LogTag.INVENTORY_SCAN, "assign scan error - inventory not found, itemId=$inventoryId, scanData=$scanData")
                data.postValue(DriverScanResult.Error(DriverScanResult.ErrorCode.ITEM_NOT_FOUND))
                return@execute
            }

            val task = taskProvider.getTaskById(itemToScan.taskId)

            if (task == null) {
                BringgLog.error(LogTag.INVENTORY_SCAN, "assign scan error - task not found, inventoryItem=$itemToScan, scanData=$scanData")
                data.postValue(DriverScanResult.Error(DriverScanResult.ErrorCode.TASK_NOT_FOUND))
                return@execute
            }

            val taskId = itemToScan.taskId
            val wayPointId = itemToScan.wayPointId
            val itemId = itemToScan.id

            // The string is set on the in-memory item before the database write, the server call
            // and applyScan, so all three see the new value.
            itemToScan.setAssignedScanString(scanString)

            // update database
            executors.disk().execute {
                // currentQuantity is read when this disk task runs, not when it is queued, so it
                // may already include changes made later on the computation thread.
                storage.assignScanToInventoryItem(taskId, wayPointId, itemId,
                        scanString, itemToScan.currentQuantity)
            }

            // update server with the new scan string
            scanApi.assignScan(taskId, wayPointId, itemId,
                    scanString, scanData.isManual)

            // apply scan after changing the string
            applyScan(scanData, task, itemToScan)

            BringgLog.info(LogTag.INVENTORY_SCAN, "assigned scan=$scanData to item=$itemToScan")

            // Success is posted without waiting for the server; assignScan is given no callback
            // here.
            data.postValue(DriverScanResult.Success(itemToScan))
        }

        return data
    }

    /**
     * Errors here are UnloadInventoryResult.Error wrapping DriverScanResult error codes, so
     * callers share one code set with the other scan methods.
     */
    override fun unloadInventory(inventoryId: Long, scanData: ScanData): LiveData<UnloadInventoryResult> {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(LogTag.INVENTORY_SCAN, "can't unload while off shift, inventoryId=$inventoryId user not on shift")
            return MutableLiveData<UnloadInventoryResult>(UnloadInventoryResult.Error(DriverScanResult.ErrorCode.NOT_ONLINE))
        }

        if (scanData.scanString.isBlank()) {
            BringgLog.error(LogTag.INVENTORY_SCAN, "assign scan error - scan string can't be empty, itemId=$inventoryId, scanData=$scanData")
            return MutableLiveData<UnloadInventoryResult>(UnloadInventoryResult.Error(DriverScanResult.ErrorCode.INVALID_SCAN))
        }

        val data = MutableLiveData<UnloadInventoryResult>()
        // The executor itself is passed to the closure, which reaches the collaborators through
        // the internal vals.
        executors.computation().execute(InventoryScansExecutorUnloadInventoryClosure(this, inventoryId, scanData, data))
        return data
    }

    /**
     * Unlike the other entry points, this one does not check the shift state, so it can find items
     * while the user is off shift.
     */
    override fun findFirstRemainingItem(waypointId: Long, scanData: ScanData, scanOptions: InventoryScanOptions): LiveData<FindInventoryScanResult> {

        val scanString = scanData.scanString

        if (scanString.isBlank()) {
            BringgLog.error(LogTag.INVENTORY_SCAN, "scan error - scan string can't be empty, scanData=$scanData")
            return MutableLiveData<FindInventoryScanResult>(FindInventoryScanResult.Error(DriverScanResult.ErrorCode.INVALID_SCAN))
        }

        val data = MutableLiveData<FindInventoryScanResult>()

        executors.computation().execute {
            // Only the first task in the provider's list that contains the waypoint is used, even
            // if more than one matches.
            val task = taskProvider.getTaskList().firstOrNull { it.getWayPointById(waypointId) != null }

            if (task == null) {
                BringgLog.error(LogTag.INVENTORY_SCAN, "scan error - task not found, waypointId=$waypointId, scanData=$scanData")
                data.postValue(FindInventoryScanResult.Error(DriverScanResult.ErrorCode.WAYPOINT_NOT_FOUND))
                return@execute
            }

            val waypoint = task.getWayPointById(waypointId)
            val flattenedInventoryList = waypoint?.flattenedInventoryList

            // A missing waypoint or inventory list is treated as no matches, which falls through
            // to the search of other waypoints.
            val items = if (waypoint != null && flattenedInventoryList != null) {
                flattenedInventoryList.filter {
                    it.match(scanString, scanOptions)
                }
            } else {
                emptyList()
            }

            // With several matches the first one that still has remaining quantity wins, otherwise
            // the first match; for example, with matches A (none remaining), B (remaining) and C
            // (remaining), B is returned, and with A alone, A is returned.
            val item = when {
                items.isEmpty() -> null
                items.size == 1 -> items[0]
                else -> items.firstOrNull { it.hasRemainingQty() } ?: items.first()
            }

            when {
                item != null -> data.postValue(FindInventoryScanResult.Success(item))

                else -> {
                    // The fallback searches every waypoint of every task except the requested one,
                    // and keeps the first match in task order, then waypoint order; flatMap builds
                    // the full list before firstOrNull, so every such waypoint is searched.
                    val waypointToScan = taskProvider.getTaskList().flatMap { taskToScan ->
                        taskToScan.wayPoints.filter { it.id != waypointId }.map { waypoint ->
                            val foundItem = waypoint.flattenedInventoryList.firstOrNull {
                                it.match(scanString, scanOptions)
                            }

                            when {
                                foundItem != null -> Triple(taskToScan, waypoint, foundItem)
                                else -> null
                            }
                        }
                    }.filterNotNull().firstOrNull()

                    when {
                        // The caller receives the task, waypoint and item of the other destination
                        // rather than an error, so it can point the driver there.
                        waypointToScan != null -> data.postValue(FindInventoryScanResult.DifferentDestination(waypointToScan.first, waypointToScan.second, waypointToScan.third))
                        else -> {
                            BringgLog.error(LogTag.INVENTORY_SCAN, "applyQtyScan error - item not found, scanData=$scanData, task=$task, scanOptions=$scanOptions")
                            data.postValue(FindInventoryScanResult.Error(DriverScanResult.ErrorCode.ITEM_NOT_FOUND))
                        }
                    }
                }
            }
        }

        return data
    }

    override fun markItemScanned(inventoryId: Long, scanData: ScanData, scanOptions: InventoryScanOptions): LiveData<DriverScanResult> {

        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(LogTag.INVENTORY_SCAN, "scan error - user not on shift, inventoryId=$inventoryId, scanData=$scanData")
            return MutableLiveData<DriverScanResult>(DriverScanResult.Error(DriverScanResult.ErrorCode.NOT_ONLINE))
        }

        if (scanData.scanString.isBlank()) {
            BringgLog.error(LogTag.INVENTORY_SCAN, "scan error - scan string can't be empty, scanData=$scanData")
            return MutableLiveData<DriverScanResult>(DriverScanResult.Error(DriverScanResult.ErrorCode.INVALID_SCAN))
        }

        val data = MutableLiveData<DriverScanResult>()

        executors.computation().execute {

            val itemToScan = inventoryMemoryStorage.getInventoryById(inventoryId)

            if (itemToScan == null) {
                data.postValue(DriverScanResult.Error(DriverScanResult.ErrorCode.ITEM_NOT_FOUND))
                return@execute
            }

            val task = taskProvider.getTaskById(itemToScan.taskId)

            if (task == null) {
                BringgLog.error(LogTag.INVENTORY_SCAN, "scan error - task not found, item=$itemToScan, scanData=$scanData")
                data.postValue(DriverScanResult.Error(DriverScanResult.ErrorCode.TASK_NOT_FOUND))
                return@execute
            }

            // The item is resolved again through its task and waypoint instead of using the copy
            // from memory storage, so the checks and applyScan work on the item the task holds.
            val waypoint = task.getWayPointById(itemToScan.wayPointId)

            val foundItem = waypoint?.getInventoryById(itemToScan.id)

            // Branch order matters: a scan string that does not match is reported as
            // InvalidItemScan before the already-scanned check is reached.
            when {
                foundItem == null -> data.postValue(DriverScanResult.Error(DriverScanResult.ErrorCode.ITEM_NOT_FOUND))

                !foundItem.match(scanData.scanString, scanOptions) -> data.postValue(DriverScanResult.InvalidItemScan(foundItem))

                // Rejection needs both conditions: an item already scanned but still with
                // remaining quantity goes on to applyScan and is scanned again.
                foundItem.wasScanned() && !foundItem.hasRemainingQty() -> {
                    BringgLog.error(LogTag.INVENTORY_SCAN, "scan error - item fully scanned, scanData=$scanData, task=$task, foundItem=$foundItem")
                    data.postValue(DriverScanResult.ItemAlreadyScanned(foundItem))
                }

                else -> {
                    applyScan(scanData, task, foundItem)
                    data.postValue(DriverScanResult.Success(foundItem))
                }
            }
        }

        return data
    }

    /**
     * Update local [item] and [task] entities after a scan was performed
     * A scan will be also published to the [scanApi]
     */
    internal fun applyScan(scanData: ScanData,
                           task: Task,
                           item: InventoryItem) {
        // The Scan ties together the item's task, waypoint, inventory and item ids with the
        // current user, the raw scan string, the manual flag and the action id.
        val scan = Scan(item.taskId, item.wayPointId, item.inventoryId, item.id,
                credentialsProvider.userId, scanData.scanString, scanData.isManual,
                scanData.actionId)

        item.setAsScanned()

        // Runs after setAsScanned so the quantity comparison sees its effect; for example, a
        // non-manual scan of a pending item with cocType 5, current 2 and original 2 sets cocType
        // to 1, while a manual scan or cocType 0 leaves it unchanged.
        if (!scan.isManual && isNullOrWeak(item.cocType) && item.currentQuantity >= item.originalQuantity) {
            item.setCocType(if (item.isPending) 1 else 0)
        }

        // The scan is added to the in-memory task before persisting, so the queued updateTask
        // writes a task that already includes it.
        task.addScan(scan)

        executors.disk().execute {
            storage.updateTask(task)
        }

        // The listener is called on the calling thread, which is the computation thread for most
        // paths but the main thread when reached from createInventory.
        taskChangedListener.onTaskChanged(task)

        BringgLog.info(LogTag.INVENTORY_SCAN, "applied scan=$scan to item=$item")

        // The server call does not block, and its callback only logs, so a failed upload leaves
        // the local item and task already marked as scanned.
        scanApi.scan(scan, scanData.scanName, object : ResponseCallback {
            override fun onSuccess(response: JSONObject?) {
                BringgLog.info(LogTag.INVENTORY_SCAN, "scan api, scan=$scan, result=$response, item=$item")
            }

            override fun onError(statusCode: Int, responseCode: Int, message: String?) {
                BringgLog.error(LogTag.INVENTORY_SCAN, "scan api error, scan=$scan, statusCode=$statusCode, responseCode=$responseCode, message=$message item=$item")
            }
        })
    }
}

/**
 * True for null or any value other than 0 and 1; for example, 2 or -1 give true, while 0 and 1
 * give false.
 */
internal fun isNullOrWeak(cocType: Int?): Boolean = cocType == null || (cocType != 0 && cocType != 1)
