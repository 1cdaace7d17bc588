/*
 * Exposes login, shift, active-task and location state to callers as LiveData, hands out the
 * customer actions object, and turns task updates into listener calls. Location updates arrive
 * through the Play services LocationListener callback and are republished through currentLocation.
 */
package evlaria.customer

import android.location.Location
import androidx.annotation.Keep
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.location.LocationListener
import evlaria.BringgSdkActiveCustomerClient
import evlaria.BringgTaskStateListener
import evlaria.content.TaskSerializer
import evlaria.models.Task
import evlaria.models.TaskState

@Keep
class ActiveCustomerClient(
    private val loggedInLiveData: LiveData<Boolean>,
    private val onShiftLiveData: LiveData<Boolean>,
    private val taskStateListener: BringgTaskStateListener,
    private val activeCustomerActions: CustomerAsDriverImplementor,
    private val taskSerializer: TaskSerializer
) : BringgSdkActiveCustomerClient, LocationListener {

    /**
     * Stays empty until the first location arrives; postValue lets updates come from any thread
     * and delivers them to observers on the main thread.
     */
    private var currentUserLocation = MutableLiveData<Location>()


    override fun getActiveCustomerActions(): ActiveCustomerActions = activeCustomerActions

    override fun isLoggedIn(): LiveData<Boolean> = loggedInLiveData

    override fun isOnline(): LiveData<Boolean> = onShiftLiveData

    override fun activeTask(): LiveData<TaskState> {
        return activeCustomerActions.activeTask()
    }
    override fun currentLocation(): LiveData<Location> = currentUserLocation

    /**
     * The three checks are independent rather than else-if: a started task that is also done
     * triggers both onTaskStarted and onTaskRemoved, in that order, on every update.
     */
    fun onActiveTaskUpdate(task: Task) {
        if (task.isStarted()){
            taskStateListener.onTaskStarted(task)
        }
        val currentWayPoint = task.currentWayPoint
        if (currentWayPoint?.isCheckedIn() == true){
            taskStateListener.onWayPointCheckIn(currentWayPoint)
        }
        if (task.isDone() || task.isCanceled()){
            taskStateListener.onTaskRemoved(task.id)
        }
    }

    override fun onLocationChanged(location: Location) {
        location?.let {
            currentUserLocation.postValue(location)
        }
    }

    override fun getTaskSerializer(): TaskSerializer = taskSerializer

}
