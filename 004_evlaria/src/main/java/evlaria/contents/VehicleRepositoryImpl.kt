/*
 * Keeps a cached, observable vehicle list fetched through VehiclesApi and tracks which vehicle
 * belongs to the current user. Each fetch sets LOADING on the main thread, calls the API on the IO
 * dispatcher, and publishes results with postValue. Reloads and assignments both update the flags
 * and the assigned-vehicle LiveData.
 */
package evlaria.contents

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import evlaria.connection.http.api.VehiclesApi
import evlaria.location.activityDetection.UserProvider
import evlaria.logging.BringgLog
import evlaria.models.Resource
import evlaria.models.Vehicle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class VehicleRepositoryImpl(
    private val vehiclesApi: VehiclesApi,
    private val userProvider: UserProvider
) : VehicleRepository {

    private val logTag = "VehicleRepository"
    /**
     * Shared by all callers. Null means the list has never been loaded, and an ERROR status makes
     * the next getVehicles call retry.
     */
    private val vehiclesLiveData = MutableLiveData<Resource<List<Vehicle>>>()
    private val filteredVehiclesLiveData = MutableLiveData<Resource<List<Vehicle>>>()
    private val assignedVehicleLiveData = MutableLiveData<Vehicle>()

    override fun getVehicles(): LiveData<Resource<List<Vehicle>>> {
        // A LOADING or SUCCESS value is reused, so calling this again while a fetch is running
        // does not start a second fetch.
        if (vehiclesLiveData.value == null || vehiclesLiveData.value?.status == Resource.Status.ERROR) {
            reloadVehicles()
        }
        return vehiclesLiveData
    }

    override fun getVehicles(filter: String): LiveData<Resource<List<Vehicle>>> {
        BringgLog.debug(logTag, "getVehicles() called with: filter = [$filter]")
        // Each emission that carries data is filtered again. All filtered views write to one
        // shared LiveData, so observers see the result of the latest filter.
        return Transformations.switchMap(getVehicles()) { resource ->
            resource.data?.let {
                val predicate = getVehicleFilter(filter)
                filteredVehiclesLiveData.value = Resource.success(it.filter(predicate))
            }
            filteredVehiclesLiveData
        }
    }

    override fun reloadVehicles() {
        // Clears the old assignment first, so a vehicle is assigned again only if the fresh list
        // still matches this user.
        clearVehicleAssignment()
        CoroutineScope(Dispatchers.Main).launch {
            vehiclesLiveData.value = Resource.loading()
            withContext(Dispatchers.IO) {
                val vehicles = vehiclesApi.getVehicles()
                vehicles?.let {
                    // A vehicle counts as assigned when its userId equals the current user's id.
                    it.forEach { item ->
                        item.isAssignedToMe = item.userId == userProvider.getUserId()
                        if (item.isAssignedToMe) {
                            assignedVehicleLiveData.postValue(item)
                        }
                    }
                }
                // A null response becomes ERROR, so the next getVehicles call reloads.
                val result = if (vehicles != null) Resource.success(vehicles) else Resource.error()
                vehiclesLiveData.postValue(result)
            }
        }
    }

    override fun assignVehicle(vehicle: Vehicle): LiveData<Resource<Boolean>> {
        BringgLog.debug(logTag, "assignVehicle() called with: vehicle = [$vehicle]")
        val liveData = MutableLiveData<Resource<Boolean>>()
        // An already-assigned vehicle succeeds at once, with no network call.
        if (vehicle.isAssignedToMe) {
            liveData.value = Resource.success(true)
            return liveData
        }
        CoroutineScope(Dispatchers.Main).launch {
            liveData.value = Resource.loading()
            withContext(Dispatchers.IO) {
                if (vehiclesApi.updateVehicle(vehicle.id)) {
                    // Unmarks the previous vehicle before marking the new one.
                    assignedVehicleLiveData.value?.isAssignedToMe = false
                    vehicle.isAssignedToMe = true
                    assignedVehicleLiveData.postValue(vehicle)
                    liveData.postValue(Resource.success(true))
                } else {
                    liveData.postValue(Resource.error())
                }
            }
        }
        return liveData
    }

    override fun getAssignedVehicle(): LiveData<Vehicle> = assignedVehicleLiveData

    override fun clearVehicleAssignment() {
        assignedVehicleLiveData.value?.isAssignedToMe = false
        // postValue lets this run off the main thread. Observers then receive null.
        assignedVehicleLiveData.postValue(null)
    }

    override fun getVehicleFilter(input: String): (Vehicle) -> Boolean {
        return VehicleFilterPredicate(input)
    }

    // Matches a vehicle whose name or license plate contains the input, ignoring case
    private class VehicleFilterPredicate(private val input: String) : (Vehicle) -> Boolean {

        /**
         * For example, input "ab" matches a vehicle named "Cab 3". A null name or plate never
         * matches on that field.
         */
        override fun invoke(vehicle: Vehicle): Boolean {
            return vehicle.name?.contains(input, true) == true || vehicle.licensePlate?.contains(input, true) == true
        }
    }
}
