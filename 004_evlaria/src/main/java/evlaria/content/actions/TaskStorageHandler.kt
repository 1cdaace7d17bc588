/*
 * Queues task database writes onto one looper thread. Each AsyncDBAccessor call wraps its
 * TasksStorage call in a block posted to this Handler, so writes run in the order the calls were
 * made, one at a time, and the caller returns before the write happens. stopAll drops every block
 * still waiting in the queue.
 */
package evlaria.content.actions

import android.os.Handler
import android.os.Looper
import evlaria.actions.ActionData
import evlaria.content.TaskSerializer
import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.models.DoneQuestion
import evlaria.models.InventoryItem
import evlaria.models.NoteData
import evlaria.models.Scan
import evlaria.models.SharedLocation
import evlaria.models.WayPointUpdatedDataFromApp
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint
import evlaria.providers.LocalUserProvider
import evlaria.storage.db.TasksStorage

/**
 * Runs the task database writes one after another on its own looper thread.
 */
class TaskStorageHandler(
    private val tasksStorage: TasksStorage,
    @Suppress("unused") taskSerializer: TaskSerializer,
    @Suppress("unused") localUserProvider: LocalUserProvider,
    looper: Looper
) : Handler(looper), AsyncDBAccessor {

    /**
     * The Handler's queue is FIFO on a single looper, so this is what keeps the writes ordered and
     * keeps them off the caller's thread.
     */
    private fun write(action: () -> Unit) {
        post { action() }
    }

    override fun updateTask(task: Task) = write { tasksStorage.updateTask(task) }

    override fun startTask(task: Task) = write {
        // A task with no current waypoint is stored with waypoint id 0.
        tasksStorage.startTask(task.id, task.currentWayPoint?.id ?: 0L, task.startTime)
    }

    override fun cancelTask(taskId: Long) = write { tasksStorage.cancelTask(taskId) }

    override fun checkInTask(task: Task, waypoint: Waypoint, type: Int) = write {
        // The time is read when the block runs on the looper, not when checkInTask was called, so
        // a long queue delays the stored timestamp.
        tasksStorage.checkInTask(task.id, waypoint.id, waypoint.id, System.currentTimeMillis())
    }

    override fun massCheckInWaypoints(waypoints: Array<Waypoint>, time: Long) = write { tasksStorage.massCheckIn(waypoints, time) }

    override fun massStartWaypoints(waypoints: Array<Waypoint>, time: Long) = write { tasksStorage.massStart(waypoints, time) }

    override fun updateWaypoint(updateData: WayPointUpdatedDataFromApp) = write { tasksStorage.updateWayPoint(updateData) }

    override fun updateWayPointStatus(task: Task, waypoint: Waypoint) = write {
        tasksStorage.updateWayPointStatus(task.id, waypoint.id, waypoint.status, System.currentTimeMillis(), true)
    }

    override fun completeWayPoint(taskId: Long, wayPointId: Long) = write { tasksStorage.setWayPointDone(taskId, wayPointId) }

    override fun completeTask(task: Task, waypoint: Waypoint, type: Int) = write {
        // The waypoint is marked done before the task is completed, both in one posted block, so
        // no other write can run between them.
        tasksStorage.setWayPointDone(task.id, waypoint.id)
        tasksStorage.completeTaskById(task.id, System.currentTimeMillis())
    }

    override fun updateTaskPricing(taskId: Long, totalPrice: Double, deliveryPrice: Double, leftToBePaid: Double) = write {
        tasksStorage.updateTaskPricing(taskId, totalPrice, deliveryPrice, leftToBePaid)
    }

    override fun storeNote(noteData: NoteData, taskId: Long, wayPointId: Long) = write { tasksStorage.addNote(wayPointId, noteData) }

    override fun removeNote(taskId: Long, wayPointId: Long, noteId: Long) = write { tasksStorage.removeNote(noteId) }

    override fun markActionAsDone(actionData: ActionData) = write {
        // The action's id goes into the question-id slot of DoneQuestion, so a done action is
        // stored the same way as a done question.
        tasksStorage.markQuestionAsDone(DoneQuestion(actionData.actionId, actionData.taskInventoryId, actionData.wayPointId))
    }

    override fun markQuestionAsDone(actionData: ActionData) = write {
        // Only the first question result is written; with no results nothing is stored.
        val questionResult = actionData.questionsResults.firstOrNull() ?: return@write
        tasksStorage.markQuestionAsDone(DoneQuestion(questionResult.questionId, actionData.taskInventoryId, actionData.wayPointId))
    }

    override fun addTaskSharedLocation(sharedLocation: SharedLocation) = write { tasksStorage.addSharedLocation(sharedLocation) }

    override fun addInventory(item: InventoryItem) = write { tasksStorage.addInventory(item) }

    override fun removeInventory(taskId: Long, wayPointId: Long, taskInventoryId: Long) = write {
        tasksStorage.removeInventoryById(taskInventoryId)
    }

    override fun updateInventoryItems(items: Collection<InventoryItem>) = write { tasksStorage.updateInventories(items) }

    override fun updateInventoryCOCType(item: InventoryItem, cocType: Int?) = write { tasksStorage.updateInventoryCocType(item, cocType) }

    override fun assignScanToInventory(taskId: Long, wayPointId: Long, taskInventoryId: Long, scanString: String, quantity: Int) = write {
        tasksStorage.assignScanToInventoryItem(taskId, wayPointId, taskInventoryId, scanString, quantity)
    }

    override fun addScan(scan: Scan) = write { tasksStorage.addScan(scan) }

    override fun stopAll() {
        // Passing null removes every pending block and message; a write already running still
        // finishes.
        removeCallbacksAndMessages(null)
    }
}
