package evlaria.customer

import evlaria.connection.NetworkResult
import evlaria.content.ResultCallback
import evlaria.driver.model.result.TaskStartResult
import evlaria.models.enums.LoginResult
import evlaria.models.enums.LogoutResult
import evlaria.models.enums.TransportType
import evlaria.tasks.ArriveWaypointResult
import evlaria.tasks.LeaveWaypointResult
import evlaria.tasks.UpdateOperationResult
import java.util.Date

/**
 * Actions a customer acting as driver can take. None returns a value; each reports its outcome
 * through the callback it is given.
 */
interface ActiveCustomerActions {

    /**
     * Logs in with a token, secret and region; the login result arrives through the callback.
     */
    fun login(
        token: String,
        secret: String,
        region: String,
        callback: ResultCallback<LoginResult>
    )


    /**
     * Logs the customer out; the outcome arrives through the callback.
     */
    fun logout(callback: ResultCallback<LogoutResult>)

    /**
     * Start a task
     */
    fun startTask(id: Long, callback: ResultCallback<TaskStartResult>)

    /**
     * arriving to waypoint
     */
    fun arriveToWaypoint(callback: ResultCallback<ArriveWaypointResult>)

    /**
     * arriving to waypoint with the given vehicle
     */
    fun arriveToWaypoint(
        vehicle: CustomerVehicle,
        callback: ResultCallback<ArriveWaypointResult>
    )

    /**
     * leaving the current waypoint.
     */
    fun leaveWaypoint(callback: ResultCallback<LeaveWaypointResult>)


    /**
     * updating the estimated time of arrival For the current order
     */
    fun updateWaypointEta(eta: Date, callback: ResultCallback<UpdateOperationResult>)


    /**
     * pushes the user's transport type manually.
     */
    fun setUserTransportType(
        transportType: TransportType,
        callback: ResultCallback<NetworkResult>
    )
}
