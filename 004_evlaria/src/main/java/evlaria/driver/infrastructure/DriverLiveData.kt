package evlaria.driver.infrastructure

import androidx.lifecycle.LiveData
import evlaria.location.home.HomeState
import evlaria.models.BringgUser
import evlaria.models.Cluster
import evlaria.models.Home
import evlaria.models.Task
import evlaria.models.Waypoint

/**
 * What the host app observes: login, the user, the shift, the tasks and their waypoints, the
 * clusters, the driver's homes, and extras.
 */
interface DriverLiveData {
    val login: LiveData<Boolean>
    val user: LiveData<BringgUser>
    val online: LiveData<Boolean>
    val homeMap: LiveData<Map<Home, HomeState>>
    val extras: DriverExtras
    val taskList: LiveData<List<Task>>
    val clusters: LiveData<List<Cluster>>

    /** Fetches the open tasks again. */
    fun refreshTaskList()

    fun task(taskId: Long): LiveData<Task?>

    fun waypoint(waypointId: Long): LiveData<Waypoint?>
}
