/*
 * Carries out scan actions for the tasks the provider currently holds. It can search their
 * inventory for a scanned string, attach a scan to a waypoint, or request ownership by scan. Every
 * method returns LiveData. findInventoryItems fills its LiveData later from a computation thread.
 * The other two methods answer at once, and takeOwnership hands back the LiveData that scanApi
 * returns. Both attachScan and takeOwnership check first that the user is on shift. After that,
 * attachScan changes the task in memory, saves it on the disk executor, notifies the listener and
 * sends the scan to scanApi.
 */
package evlaria.controllers.scan

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import evlaria.account.CredentialsProvider
import evlaria.connection.http.api.ScanApi
import evlaria.content.inventory.InventoryScanCallback
import evlaria.content.inventory.InventoryScanIntegrator
import evlaria.driver.model.result.FindInventoryResult
import evlaria.driver.model.result.TakeOwnershipResult
import evlaria.logging.BringgLog
import evlaria.models.InventoryItem
import evlaria.models.Scan
import evlaria.models.scan.ScanData
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskProvider
import evlaria.storage.db.TasksStorage
import evlaria.tasks.TaskChangedListener
import evlaria.util.Executors
import evlaria.util.annotations.Mockable

private const val TAG = "ScanActions"

@Mockable
internal open class TaskScansExecutor constructor(
    private val credentialsProvider: CredentialsProvider,
    private val shiftStateProvider: ShiftStateProvider,
    private val taskProvider: TaskProvider,
    private val storage: TasksStorage,
    private val scanApi: ScanApi,
    private val inventoryScanIntegrator: InventoryScanIntegrator,
    private val taskChangedListener: TaskChangedListener,
    private val executors: Executors
) : TaskScanActions {

    /**
     * The LiveData is returned empty and gets its value from the background task, so observers see
     * the result only after the search ends; postValue is used because the value is set off the
     * calling thread.
     */
    override fun findInventoryItems(scanString: String, scanOptions: InventoryScanOptions): LiveData<FindInventoryResult> {
        val resultLiveData = MutableLiveData<FindInventoryResult>()

        executors.computation().execute {
            // Only waypoints with at least one match become keys. For example, two matching items
            // at waypoint A and none at B give {A: [item1, item2]}, so an empty map means nothing
            // matched.
            val waypointToItemsMap = hashMapOf<evlaria.models.Waypoint, Collection<evlaria.models.Inventory>>()
            taskProvider.taskList.forEach { task ->
                if (task.isCluster) return@forEach
                task.wayPoints.forEach { waypoint ->
                    val itemList = waypoint.flattenedInventoryList.filter { it.match(scanString, scanOptions) }
                    if (itemList.isNotEmpty()) {
                        waypointToItemsMap[waypoint] = itemList
                    }
                }
            }

            if (waypointToItemsMap.isEmpty()) {
                resultLiveData.postValue(FindInventoryResult.Error(FindInventoryResult.ErrorCode.ITEM_NOT_FOUND))
            } else {
                resultLiveData.postValue(FindInventoryResult.Success(waypointToItemsMap))
            }
        }

        return resultLiveData
    }

    /**
     * On shift failure or a missing task, the returned LiveData already holds the Error, and
     * nothing is stored or sent.
     */
    override fun attachScan(waypointId: Long, scanData: ScanData): LiveData<WaypointScanResult> {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(TAG, "attachWaypointScan error - user not on shift, scanData=$scanData, waypointId=$waypointId")
            return MutableLiveData<WaypointScanResult>(WaypointScanResult.Error(WaypointScanResult.ErrorCode.NOT_ONLINE))
        }

        // If more than one task has this waypoint id, the first task in the list is used.
        val task = taskProvider.taskList.firstOrNull { it.getWayPointById(waypointId) != null }

        if (task == null) {
            BringgLog.error(TAG, "attachWaypointScan error - task not found, scanData=$scanData, waypointId=$waypointId")
            return MutableLiveData<WaypointScanResult>(WaypointScanResult.Error(WaypointScanResult.ErrorCode.TASK_NOT_FOUND))
        }

        val scan = Scan(
            task.id,
            waypointId,
            0L,
            0L,
            credentialsProvider.userId,
            scanData.scanString,
            scanData.isManual,
            scanData.actionId
        )

        // The scan is added to the in-memory task first, so the saved copy and the listener both
        // include it.
        task.addScan(scan)

        // The write runs asynchronously, so the listener call and the API request below may happen
        // before it finishes.
        executors.disk().execute { storage.updateTask(task) }

        taskChangedListener.onTaskChanged(task)

        scanApi.scan(scan, scanData.scanName, InventoryScanCallback(scan, inventoryScanIntegrator))

        // Success is reported without waiting for the server; the server's reply goes only to the
        // callback.
        return MutableLiveData<WaypointScanResult>(WaypointScanResult.Success(scan))
    }

    override fun takeOwnership(scanData: ScanData): LiveData<TakeOwnershipResult> {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(TAG, "takeOwnership error - user not on shift, scanData=$scanData")
            return MutableLiveData<TakeOwnershipResult>(TakeOwnershipResult.Error(TakeOwnershipResult.ErrorCode.NOT_ONLINE))
        }

        return scanApi.takeOwnershipOnScan(scanData.scanString)
    }

}
