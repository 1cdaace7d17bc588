/*
 * The write operations the task screens call to save the driver's changes. Each call only queues
 * its write and returns; the writes then run one at a time in call order. stopAll discards writes
 * still waiting, so a change made just before it may never reach the database.
 */
package evlaria.content.infrastracture

import evlaria.actions.ActionData
import evlaria.models.InventoryItem
import evlaria.models.NoteData
import evlaria.models.Scan
import evlaria.models.SharedLocation
import evlaria.models.WayPointUpdatedDataFromApp
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint

/**
 * Writes the driver's task changes to the database off the caller's thread, in the order they
 * are made.
 */
interface AsyncDBAccessor {
    fun updateTask(task: Task)
    fun startTask(task: Task)
    fun cancelTask(taskId: Long)
    /**
     * The type argument does not reach storage in the shown implementation.
     */
    fun checkInTask(task: Task, waypoint: Waypoint, type: Int)
    fun massCheckInWaypoints(waypoints: Array<Waypoint>, time: Long)
    fun massStartWaypoints(waypoints: Array<Waypoint>, time: Long)
    fun updateWaypoint(updateData: WayPointUpdatedDataFromApp)
    fun updateWayPointStatus(task: Task, waypoint: Waypoint)
    fun completeWayPoint(taskId: Long, wayPointId: Long)
    /**
     * Marks the waypoint done and then completes the task, as a single queued write.
     */
    fun completeTask(task: Task, waypoint: Waypoint, type: Int)
    fun updateTaskPricing(taskId: Long, totalPrice: Double, deliveryPrice: Double, leftToBePaid: Double)
    fun storeNote(noteData: NoteData, taskId: Long, wayPointId: Long)
    fun removeNote(taskId: Long, wayPointId: Long, noteId: Long)
    fun markActionAsDone(actionData: ActionData)
    /**
     * Only the first question result of the action data is recorded.
     */
    fun markQuestionAsDone(actionData: ActionData)
    fun addTaskSharedLocation(sharedLocation: SharedLocation)
    fun addInventory(item: InventoryItem)
    fun removeInventory(taskId: Long, wayPointId: Long, taskInventoryId: Long)
    fun updateInventoryItems(items: Collection<InventoryItem>)
    fun updateInventoryCOCType(item: InventoryItem, cocType: Int?)
    fun assignScanToInventory(taskId: Long, wayPointId: Long, taskInventoryId: Long, scanString: String, quantity: Int)
    fun addScan(scan: Scan)

    /** Drops the writes not done yet. */
    fun stopAll()
}
