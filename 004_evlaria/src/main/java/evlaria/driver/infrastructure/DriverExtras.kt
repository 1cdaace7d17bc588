package evlaria.driver.infrastructure

import androidx.lifecycle.LiveData
import org.json.JSONObject

/**
 * The merchant's own fields ("extras") of tasks, waypoints, items and customers, as stored.
 */
interface DriverExtras {
    fun taskExtras(taskId: Long): LiveData<JSONObject>
    fun waypointExtras(waypointId: Long): LiveData<JSONObject>
    fun inventoryExtras(inventoryId: Long): LiveData<JSONObject>
    fun customerExtras(waypointId: Long, customerId: Long): LiveData<JSONObject>
}
