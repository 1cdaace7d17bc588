/*
 * Serves the JSON "extras" objects of tasks, waypoints, inventory items and customers as LiveData,
 * read from TaskJsonProvider on the disk executor. Task, waypoint and inventory requests share one
 * MutableLiveData per id through three concurrent caches, so all observers of an id see the same
 * stream. The DbJsonListener registered at construction pushes later database updates into cached
 * entries. onTasksRemoved and onWaypointsRemoved post null to them. Customer extras are never
 * cached, so only their first load reaches observers.
 */
package evlaria.driver.implementation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonObject

import evlaria.driver.infrastructure.DriverExtras
import evlaria.models.Waypoint
import evlaria.providers.TaskJsonProvider
import evlaria.storage.db.DbJsonListener
import evlaria.storage.db.Models
import evlaria.util.Executors
import evlaria.util.ext.toJSONObject

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

internal class DriverSdkExtras(
    jsonProvider: TaskJsonProvider,
    sdkExecutors: Executors
) : DriverExtras {

    /**
     * An entry appears only once taskExtras has been called for that id, so the listener ignores
     * updates for ids nobody has requested.
     */
    val taskExtrasCache = ConcurrentHashMap<Long, MutableLiveData<JSONObject>>()

    val waypointExtrasCache = ConcurrentHashMap<Long, MutableLiveData<JSONObject>>()

    val inventoryExtrasCache = ConcurrentHashMap<Long, MutableLiveData<JSONObject>>()

    val taskJsonProvider: TaskJsonProvider = jsonProvider

    val sdkExecutors: Executors = sdkExecutors

    init {
        jsonProvider.setDbJsonListener(object : DbJsonListener {
            override fun onJsonUpdated(dbModel: Models, id: Long, jsonObject: JSONObject) {
                when (dbModel) {
                    Models.TASK -> {
                        // optJSONObject gives null when "extras" is missing or not an object, so
                        // observers then receive null; postValue may be called from any thread.
                        taskExtrasCache[id]?.postValue(jsonObject.optJSONObject("extras"))
                    }
                    Models.WAYPOINT -> {
                        waypointExtrasCache[id]?.postValue(jsonObject.optJSONObject("extras"))
                    }
                    Models.INVENTORY -> {
                        inventoryExtrasCache[id]?.postValue(jsonObject.optJSONObject("extras"))
                    }
                }
            }
        })
    }

    /**
     * Converts the Gson "extras" member to an org.json JSONObject. It returns null for a null
     * input, a missing member, or a non-object value; for example {"extras": [1]} gives null.
     */
    private fun extrasJson(json: JsonObject?) : JSONObject? {
        val extrasElement = json?.get("extras")
        if (extrasElement != null && extrasElement.isJsonObject) {
            return extrasElement.asJsonObject.toJSONObject()
        }
        return null
    }

    /**
     * Returns the waypoint's nested "customer" object, or null under the same conditions as
     * extrasJson, which then also returns null.
     */
    private fun customerJson(waypointJson: JsonObject?) : JsonObject? {
        val customerElement = waypointJson?.get("customer")
        if (customerElement != null && customerElement.isJsonObject) {
            return customerElement.asJsonObject
        }
        return null
    }

    override fun taskExtras(taskId: Long) : LiveData<JSONObject> {
        // The ConcurrentMap overload of getOrPut uses putIfAbsent, so concurrent callers for one
        // id end up holding the same instance.
        val data = taskExtrasCache.getOrPut(taskId) { MutableLiveData() }
        // Every call schedules a fresh disk read even for a cached entry, so calling again
        // refreshes the value. The LiveData is returned before the read finishes.
        sdkExecutors.disk().execute {
            data.postValue(extrasJson(taskJsonProvider.getTaskJson(taskId)))
        }
        return data
    }

    override fun waypointExtras(waypointId: Long) : LiveData<JSONObject> {
        val data = waypointExtrasCache.getOrPut(waypointId) { MutableLiveData() }
        sdkExecutors.disk().execute {
            data.postValue(extrasJson(taskJsonProvider.getWaypointJson(waypointId)))
        }
        return data
    }

    override fun inventoryExtras(inventoryId: Long) : LiveData<JSONObject> {
        val data = inventoryExtrasCache.getOrPut(inventoryId) { MutableLiveData() }
        sdkExecutors.disk().execute {
            data.postValue(extrasJson(taskJsonProvider.getInventoryJson(inventoryId)))
        }
        return data
    }

    override fun customerExtras(waypointId: Long, customerId: Long) : LiveData<JSONObject> {
        // This LiveData is created fresh each time and kept nowhere, so neither the database
        // listener nor the removal methods can update it.
        val data = MutableLiveData<JSONObject>()
        sdkExecutors.disk().execute {
            data.postValue(extrasJson(customerJson(taskJsonProvider.getWaypointJson(waypointId))))
        }
        return data
    }

    /**
     * Posting null instead of removing the entry keeps current observers attached and signals
     * removal; the cache entry itself stays.
     */
    fun onTasksRemoved(removedIds: Collection<Long>) {
        removedIds.forEach { taskId ->
            taskExtrasCache[taskId]?.postValue(null)
        }
    }

    fun onWaypointsRemoved(removedWaypoints: Collection<Waypoint>) {
        removedWaypoints.forEach { waypoint ->
            waypointExtrasCache[waypoint.id]?.postValue(null)
            // A waypoint's inventory extras are cleared along with it by walking
            // flattenedInventoryList.
            waypoint.flattenedInventoryList.forEach { inventory ->
                inventoryExtrasCache[inventory.id]?.postValue(null)
            }
        }
    }
}
