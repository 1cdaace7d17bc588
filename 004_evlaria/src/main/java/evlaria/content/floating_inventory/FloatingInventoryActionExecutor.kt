/*
 * Carries out floating inventory scans, assignment toggles and missing-item reports for the
 * signed-in user. Each action first checks that the user is authenticated and on shift. It then
 * calls the server API and keeps the local userInventory in step with the outcome. Assign replies
 * from both handleScan and toggleAssignment pass through handleAssignResult, which updates local
 * state, fetches a task or switches to unassignment before posting the result to the main thread.
 */
package evlaria.content.floating_inventory

import app.callbacks.inventory.MultipleItemsMergeTask
import app.callbacks.inventory.ScanResultTask
import evlaria.connection.http.api.FloatingInventoryApi
import evlaria.content.ResultCallback
import evlaria.content.polling.PollingUserStateProvider
import evlaria.content.polling.TaskFetcher
import evlaria.driver.model.result.FloatingInventoryScanResult
import evlaria.logging.BringgLog
import evlaria.models.FloatingInventory
import evlaria.models.inventory.FloatingInventoryItem
import evlaria.models.scan.ScanData
import evlaria.util.Executors

/**
 * Default implementation of [FloatingInventoryActions].
 */
internal class FloatingInventoryActionExecutor(
    val pollingUserStateProvider: PollingUserStateProvider,
    val api: FloatingInventoryApi,
    val userInventory: FloatingInventoryData,
    val taskFetcher: TaskFetcher,
    val executors: Executors
) : FloatingInventoryActions {

    private val logTag = "FloatingInventoryActions"

    /**
     * Unlike toggleAssignment, this method delivers its login and shift failures synchronously on
     * the calling thread instead of posting them to the main thread.
     */
    override fun handleScan(scanData: ScanData, callback: ResultCallback<FloatingInventoryScanResult>) {
        if (pollingUserStateProvider.isAuthenticated.not()) {
            callback.onResult(FloatingInventoryScanResult.Error(FloatingInventoryScanResult.ErrorCode.NOT_LOGGED_IN))
            return
        }

        if (pollingUserStateProvider.isOnShift.not()) {
            callback.onResult(FloatingInventoryScanResult.Error(FloatingInventoryScanResult.ErrorCode.NOT_ONLINE))
            return
        }

        val data = ScanRequestData(scanData)

        api.assignScan(data, object : ResultCallback<FloatingInventoryScanResult> {
            override fun onResult(result: FloatingInventoryScanResult) {
                handleAssignResult(result, scanData, callback)
            }
        })
    }

    override fun toggleAssignment(floatingInventory: FloatingInventory, callback: ResultCallback<FloatingInventoryScanResult>) {
        if (pollingUserStateProvider.isAuthenticated.not()) {
            executors.mainThread().execute(NotLoggedInResultTask(callback))
            return
        }

        if (pollingUserStateProvider.isOnShift.not()) {
            executors.mainThread().execute(NotOnlineResultTask(callback))
            return
        }

        // An item already held by the user is unassigned instead
        val item = userInventory.getItem(floatingInventory.id)
        if(item != null) {
            // The unassign request is built from the held item's own serial, and no assign call is
            // made for an item already in the local inventory.
            unassignItem(item, ScanData(item.serial, true),  callback)
            return
        }

        api.assignItem(floatingInventory.id, floatingInventory.serial, object : ResultCallback<FloatingInventoryScanResult> {
            override fun onResult(result: FloatingInventoryScanResult) {
                handleAssignResult(result, ScanData(floatingInventory.serial, true), callback)
            }
        })
    }

    override fun reportMissing(itemId: Long, callback: ResultCallback<FloatingInventoryScanResult>) {
        if (pollingUserStateProvider.isAuthenticated.not()) {
            callback.onResult(FloatingInventoryScanResult.Error(FloatingInventoryScanResult.ErrorCode.NOT_LOGGED_IN))
            return
        }

        if (pollingUserStateProvider.isOnShift.not()) {
            callback.onResult(FloatingInventoryScanResult.Error(FloatingInventoryScanResult.ErrorCode.NOT_ONLINE))
            return
        }

        // Only items already in the local inventory can be reported, so an unknown id yields
        // ITEM_NOT_FOUND without contacting the server.
        val item = userInventory.getItem(itemId)

        if(item == null) {
            callback.onResult(FloatingInventoryScanResult.Error(FloatingInventoryScanResult.ErrorCode.ITEM_NOT_FOUND))
            return
        }

        // The item is removed locally before the server is told. The callback then receives
        // ItemUnAssigned on the calling thread without waiting for any server response.
        userInventory.remove(item)
        api.reportMissing(item.id)

        callback.onResult(FloatingInventoryScanResult.ItemUnAssigned(item))
    }

    /**
     * Every path through this method ends in exactly one main-thread delivery: the merge task, the
     * unassign result, or the ScanResultTask at the end. For example, ItemAssigned adds the item
     * locally and then posts the same result unchanged.
     */
    private fun handleAssignResult(result: FloatingInventoryScanResult, scanData: ScanData, callback: ResultCallback<FloatingInventoryScanResult>) {
        when (result) {
            is FloatingInventoryScanResult.ItemAssigned               -> {
                userInventory.add(result.item)
            }
            is FloatingInventoryScanResult.ItemAssignedToTask         -> {
                taskFetcher.fetchTask(result.taskId)
            }
            is FloatingInventoryScanResult.MultipleItemsFound         -> {
                BringgLog.warn(logTag, "floating inventory api returned multiple items, result=$result")
                // The merge task receives this executor and the original callback. The early
                // return stops ScanResultTask from also reporting the raw multiple-items result.
                executors.mainThread().execute(MultipleItemsMergeTask(this@FloatingInventoryActionExecutor, callback, result))
                return
            }
            is FloatingInventoryScanResult.Error                      -> {
                if (result.error == FloatingInventoryScanResult.ErrorCode.ALREADY_ASSIGNED) {
                    // The item is already held by the user, so the scan unassigns it
                    val item = userInventory.getItemsBySerial(scanData.scanString).firstOrNull()
                    if(item != null) {
                        unassignItem(item, scanData,  callback)
                        return
                    }
                }

                BringgLog.error(logTag, "floating inventory api error, result=$result")
            }
            is FloatingInventoryScanResult.ItemUnAssigned -> {
                BringgLog.info(logTag, "floating inventory got api un-assigned item, result=$result")
            }
            else -> {
            }
        }

        executors.mainThread().execute(ScanResultTask(callback, result))
    }

    /**
     * The item is removed locally first, and the callback is told ItemUnAssigned as soon as the
     * unassign request has been issued. No reply from unAssignScan is awaited here, so a
     * server-side failure does not restore the item.
     */
    private fun unassignItem(item: FloatingInventoryItem, scanData: ScanData, callback: ResultCallback<FloatingInventoryScanResult>) {
        userInventory.remove(item)

        api.unAssignScan(item.id, ScanRequestData(scanData))
        executors.mainThread().execute(ItemUnAssignedResultTask(callback, item))
    }

    /**
     * Posted to the main thread by toggleAssignment, so its login failure arrives on the same
     * thread as its other results.
     */
    private class NotLoggedInResultTask(private val callback: ResultCallback<FloatingInventoryScanResult>) : Runnable {
        override fun run() {
            callback.onResult(FloatingInventoryScanResult.Error(FloatingInventoryScanResult.ErrorCode.NOT_LOGGED_IN))
        }
    }

    private class NotOnlineResultTask(private val callback: ResultCallback<FloatingInventoryScanResult>) : Runnable {
        override fun run() {
            callback.onResult(FloatingInventoryScanResult.Error(FloatingInventoryScanResult.ErrorCode.NOT_ONLINE))
        }
    }

    /**
     * Reports the item that was removed locally, not a server response.
     */
    private class ItemUnAssignedResultTask(private val callback: ResultCallback<FloatingInventoryScanResult>, val item: FloatingInventoryItem) : Runnable {
        override fun run() {
            callback.onResult(FloatingInventoryScanResult.ItemUnAssigned(item))
        }
    }
}
