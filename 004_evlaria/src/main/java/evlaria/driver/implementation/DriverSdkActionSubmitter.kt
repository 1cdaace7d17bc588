/*
 * Turns a DriverActionData into the records NoteActions needs to submit notes, images and forms
 * for a driver. Note and image submissions go through buildActionData, which checks login, then
 * shift, then resolves task, waypoint and inventory ids from local providers. On a failure there
 * it reports a NoteResult error through the callback and returns null, so callers only log and
 * stop. Forms skip those checks, need only the waypoint to exist locally, and return their error
 * as an already-set LiveData.
 */
package evlaria.driver.implementation

import android.graphics.Bitmap

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import evlaria.account.LoginStateProvider
import evlaria.actions.ActionData
import evlaria.content.ResultCallback
import evlaria.content.inventory.InventoryMemoryStorage
import evlaria.driver.actions.DriverActionData
import evlaria.driver.infrastructure.DriverActionSubmitter
import evlaria.driver.model.result.NoteResult
import evlaria.logging.BringgLog
import evlaria.models.configuration.TaskAction
import evlaria.models.configuration.TaskActionItem
import evlaria.models.enums.ActionRule
import evlaria.models.enums.ImageType
import evlaria.providers.LocalUserProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskAndWaypointProvider
import evlaria.tasks.NoteActions

import org.json.JSONObject

private const val LOG_TAG = "DriverNote"

internal class DriverSdkActionSubmitter(
    val loginStateProvider: LoginStateProvider,
    val shiftStateProvider: ShiftStateProvider,
    val localUserProvider: LocalUserProvider,
    val taskProvider: TaskAndWaypointProvider,
    val inventoryMemoryStorage: InventoryMemoryStorage,
    val noteActions: NoteActions
): DriverActionSubmitter {

    override fun submitNote(driverActionData: DriverActionData, noteText: String, callback: ResultCallback<NoteResult>) {
        val actionData = this.buildActionData(driverActionData, TaskAction.TAKE_NOTE, callback)
        // The callback already received the specific error inside buildActionData, so nothing more
        // is reported here.
        if (actionData == null) {
            BringgLog.error(LOG_TAG, "can't add image to task - action " +
                    "data is invalid, driverActionData=$driverActionData")
            return
        }
        // A missing current user gives an empty author name rather than aborting the submission.
        val userName = this.localUserProvider.getCurrentUser()?.name ?: ""
        this.noteActions.submitNote(actionData, noteText, userName, callback)
    }

    override fun submitImage(
        driverActionData: DriverActionData,
        imageType: ImageType,
        bitmap: Bitmap,
        imageDeletionUri: String?,
        callback: ResultCallback<NoteResult>
    ) {
        // This when is used as an expression with no else branch, so a new ImageType constant
        // breaks compilation until it is mapped to a TaskAction.
        val taskAction = when(imageType) {
            ImageType.PHOTO -> TaskAction.TAKE_PICTURE
            ImageType.SIGNATURE -> TaskAction.TAKE_SIGNATURE
        }

        val actionData = this.buildActionData(driverActionData, taskAction, callback)
        if (actionData == null) {
            BringgLog.error(LOG_TAG, "can't add image to task - action " +
                    "data is invalid, driverActionData=$driverActionData")
            return
        }

        val userName = this.localUserProvider.getCurrentUser()?.name ?: ""
        this.noteActions.submitImage(actionData, imageType, bitmap, userName, imageDeletionUri, null, callback)
    }

    override fun createForm(driverActionData: DriverActionData, jsonObject: JSONObject): LiveData<NoteResult> {
        // Only the waypoint is looked up. The task id sent comes from the stored waypoint, not
        // from driverActionData.taskId.
        val wayPoint = this.taskProvider.getWayPoint(driverActionData.wayPointId)
        if(wayPoint == null){
            BringgLog.error("DriverActionSubmitter", "can't remove note - " +
                    "waypoint not found locally, driverActionData=$driverActionData")
            return MutableLiveData(NoteResult(NoteResult.Error.WAYPOINT_NOT_FOUND))
        }

        return this.noteActions.createForm(
            taskId = wayPoint.taskId,
            waypointId = wayPoint.id,
            taskInventoryId = driverActionData.inventoryItemId,
            actionId = driverActionData.actionId,
            jsonObject = jsonObject,
            formGroupUUID = driverActionData.groupUUID,
            flowUUID = driverActionData.flowUUID
        )
    }

    /**
     * Picks one of three sources for the ids. For example, inventoryItemId 5 uses stored item 5's
     * task and waypoint. inventoryItemId 0 with wayPointId 0 uses taskId and that task's first
     * unfinished waypoint. inventoryItemId 0 with wayPointId 9 copies taskId, 9 and 0 as given.
     */
    fun buildActionData(driverActionData: DriverActionData, taskAction: TaskAction,
                        callback: ResultCallback<NoteResult>): ActionData? {

        // Login is checked before shift, so a logged-out driver gets NOT_LOGGED_IN even when also
        // off shift.
        if (!this.loginStateProvider.isLoggedIn()) {
            callback.onResult(NoteResult(NoteResult.Error.NOT_LOGGED_IN))
            return null
        }

        if (!this.shiftStateProvider.isOnShift()) {
            callback.onResult(NoteResult(NoteResult.Error.NOT_ONLINE))
            return null
        }

        // Any positive inventory id takes precedence, and the task and waypoint ids in
        // driverActionData are ignored in this branch.
        if(driverActionData.inventoryItemId > 0) {
            val inventoryItem = this.inventoryMemoryStorage.getInventoryById(driverActionData.inventoryItemId)
            if (inventoryItem == null) {
                BringgLog.error(LOG_TAG, "can't create action data, inventory item " +
                        "not found locally, driverActionData=$driverActionData")
                callback.onResult(NoteResult(NoteResult.Error.INVENTORY_NOT_FOUND))
                return null
            }

            // ActionRule.ALLOWED is fixed for every action built by this method, and
            // shareWithCustomer is the only flag carried over.
            return ActionData(
                inventoryItem.taskId, inventoryItem.wayPointId, inventoryItem.id,
                TaskActionItem(driverActionData.actionId, taskAction, ActionRule.ALLOWED), null,
                null, arrayListOf(), driverActionData.shareWithCustomer, null)
        } else if (driverActionData.wayPointId <= 0) {
            // Reached when there is no positive inventory id and wayPointId is 0 or negative, so
            // the waypoint has to be derived from the task.
            val task = this.taskProvider.getTaskById(driverActionData.taskId)
            if (task == null) {
                BringgLog.error(LOG_TAG, "can't create action data, task " +
                        "not found locally, driverActionData=$driverActionData")
                callback.onResult(NoteResult(NoteResult.Error.TASK_NOT_FOUND))
                return null
            }

            // first waypoint of the task that is not done yet
            val activeWayPoint = task.wayPoints.firstOrNull { !it.isDone }

            // A task with no waypoints, or with every waypoint done, ends here.
            if (activeWayPoint == null) {
                BringgLog.error(LOG_TAG, "can't create action data, waypoint " +
                        "not found locally, driverActionData=$driverActionData")
                callback.onResult(NoteResult(NoteResult.Error.WAYPOINT_NOT_FOUND))
                return null
            }

            // Inventory id is 0 because this branch runs only when no positive inventory id was
            // given.
            return ActionData(
                driverActionData.taskId, activeWayPoint.id, 0,
                TaskActionItem(driverActionData.actionId, taskAction, ActionRule.ALLOWED), null,
                null, arrayListOf(), driverActionData.shareWithCustomer, null)
        } else {
            // Positive wayPointId with no positive inventory id: the ids are passed through as
            // given, without checking that the task or waypoint exists locally.
            return ActionData(
                driverActionData.taskId, driverActionData.wayPointId, driverActionData.inventoryItemId,
                TaskActionItem(driverActionData.actionId, taskAction, ActionRule.ALLOWED), null,
                null, arrayListOf(), driverActionData.shareWithCustomer, null)
        }
    }

}
