package evlaria

import androidx.lifecycle.LiveData

import evlaria.content.ResultCallback
import evlaria.driver.model.result.CreateGroupTaskResult
import evlaria.driver.model.result.ExtrasUpdateResult
import evlaria.driver.model.result.MassFinishTasksResult
import evlaria.driver.model.result.TaskStartResult
import evlaria.driver.model.result.UnGroupTaskResult
import evlaria.tasks.CreateGroupTaskRequest
import evlaria.tasks.CreateTaskCallback
import evlaria.tasks.CreateTaskRequest
import evlaria.tasks.TaskActionCallback
import evlaria.tasks.TaskCancelResult

import java.math.BigDecimal

import org.json.JSONObject

/**
 * Results come back in mixed ways: some actions take callbacks, some return LiveData, some report
 * nothing.
 */
interface TaskActions {
  /**
   * Accept task
   * @param taskId Task id
   */
  fun accept(taskId: Long, isFutureTask: Boolean, callback: TaskActionCallback)

  /**
   * Accept tasks
   * @param taskIds Tasks ids
   */
  fun accept(taskIds: Collection<Long>)

  /**
   * Single-id convenience that delegates to the collection overload.
   */
  fun decline(taskId: Long) = decline(taskIds = listOf(taskId))

  /**
   * Decline tasks
   * @param taskIds Collection of task AID
   */
  fun decline(taskIds: Collection<Long>)

  /**
   * Starts a task
   */
  fun startTask(taskId: Long,
                type: Int,
                callback: ResultCallback<TaskStartResult>)

  /**
   * Cancels a task
   */
  fun cancelTask(taskId: Long,
                 cancellationReason: String,
                 customReason: String?,
                 callback: ResultCallback<TaskCancelResult>)

  /**
   * Identifies the reason by id and takes no callback, so the caller gets no result from this
   * overload.
   */
  fun cancelTask(taskId: Long,
                 cancellationReasonId: Long,
                 customReason: String?)
  /**
   * Reject task
   * @param taskId Task id
   */
  fun rejectTask(taskId: Long)

  /**
   * Reject or Decline a task will remove the task
   * @param taskIds Collection of Task ids
   */
  fun reject(taskIds: Collection<Long>)

  /**
   * BigDecimal keeps decimal money amounts exact, avoiding binary floating-point rounding.
   */
  fun updatePricing(taskId: Long,
                    paidValue: BigDecimal,
                    leftToBePaidValue: BigDecimal,
                    deliveryCostValue: BigDecimal)

  /**
   * The outcome is delivered through the returned LiveData rather than a callback.
   */
  fun updateExtras(taskId: Long, extras: JSONObject): LiveData<ExtrasUpdateResult>
  /**
   * Create a task (including its waypoint) from provided scan data
   * @param scan captured scan code
   */
  fun createTaskFromScan(scan: String, callback: CreateTaskCallback)

  /**
   * Create a task (including its waypoint) from provided data
   */
  fun createTask(request: CreateTaskRequest, callback: CreateTaskCallback)


  /**
   * Create a group task from the provided data
   * @return the created group task
   */
  fun createGroup(request: CreateGroupTaskRequest): LiveData<CreateGroupTaskResult>

  /**
   * UnGroup the group task
   */
  fun unGroupTask(groupTaskId: Long): LiveData<UnGroupTaskResult>

  /**
   * Takes no task ids; the batch outcome is reported as a MassFinishTasksResult through the
   * callback.
   */
  fun finishStartedTasks(callback: ResultCallback<MassFinishTasksResult>)
}
