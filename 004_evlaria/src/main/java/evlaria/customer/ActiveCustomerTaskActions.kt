package evlaria.customer

import com.google.gson.JsonObject
import evlaria.connection.NetworkResult
import evlaria.content.ResultCallback
import evlaria.driver.model.result.TaskStartResult
import evlaria.models.Task
import evlaria.models.enums.TransportType
import evlaria.tasks.ArriveWaypointResult
import evlaria.tasks.LeaveWaypointResult
import evlaria.tasks.TaskActionCallback
import evlaria.tasks.UpdateOperationResult
import java.util.Date

/**
 * Task and waypoint operations for a customer acting as driver, with all results coming back
 * through callbacks. serverRequestExtras defaults to null. Because it comes before the callback,
 * omitting it means the callback has to be passed by name.
 */
interface ActiveCustomerTaskActions {

    /**
     * accepting a task, or a future task.
     */

    fun acceptTask(taskId: Long, isFutureTask: Boolean, callback: TaskActionCallback)

    /**
     * Start a task
     */
    fun startTask(taskId: Long, callback: ResultCallback<TaskStartResult>)

    /**
     * arriving to waypoint
     */
    fun arriveToWayPoint(
        taskId: Long,
        wayPointId: Long,
        serverRequestExtras: JsonObject? = null,
        callback: ResultCallback<ArriveWaypointResult>
    )

    /**
     * leaving the current waypoint.
     */
    fun leaveWayPoint(
        taskId: Long,
        wayPointId: Long,
        serverRequestExtras: JsonObject? = null,
        callback: ResultCallback<LeaveWaypointResult>
    )



    /**
     * updating the estimated time of arrival For the current order
     */
    fun updateEta(
        taskId: Long,
        wayPointId: Long,
        eta: Date,
        callback: ResultCallback<UpdateOperationResult>
    )


    /**
     * reports the user's transport type manually.
     */
    fun reportUserTransportType(
        transportType: TransportType,
        task: Task?,
        callback: ResultCallback<NetworkResult>
    )}
