/*
 * Exposes the vehicle list and the assignment as LiveData, wrapped in Resource for all calls
 * except the assigned vehicle, so callers observe results rather than waiting for them;
 * getVehicleFilter turns filter text into a predicate on a vehicle.
 */
package evlaria.contents

import androidx.lifecycle.LiveData
import evlaria.models.Resource
import evlaria.models.Vehicle

/**
 * The merchant's vehicles, and the one the driver drives.
 */
interface VehicleRepository {
    fun getVehicles(): LiveData<Resource<List<Vehicle>>>
    fun getVehicles(filter: String): LiveData<Resource<List<Vehicle>>>
    fun reloadVehicles()
    fun assignVehicle(vehicle: Vehicle): LiveData<Resource<Boolean>>
    fun getAssignedVehicle(): LiveData<Vehicle>
    fun clearVehicleAssignment()
    fun getVehicleFilter(input: String): (Vehicle) -> Boolean
}
