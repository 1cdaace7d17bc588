/*
 * Keeps the driver's current tasks and waypoints in id-keyed maps and exposes them as LiveData: a
 * whole-list feed, per-id feeds made on demand, and a clusters feed. Internal components push new
 * data through onTasksChanged and onClustersChanged. These rebuild the maps, post updates to the
 * per-id feeds that already exist, and post null to feeds whose items disappeared. All feeds are
 * updated with postValue.
 */
package evlaria.driver.implementation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import evlaria.content.polling.TaskFetcher
import evlaria.controllers.task.ClusterResult
import evlaria.driver.infrastructure.DriverLiveData
import evlaria.location.home.HomeState
import evlaria.logging.BringgLog
import evlaria.models.BringgUser
import evlaria.models.Cluster
import evlaria.models.Home
import evlaria.models.Task
import evlaria.models.Waypoint
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

internal class DriverSdkLiveData(
    override val login: LiveData<Boolean>,
    override val user: LiveData<BringgUser>,
    override val online: LiveData<Boolean>,
    private val taskFetcher: TaskFetcher,
    override val homeMap: LiveData<Map<Home, HomeState>>,
    override val extras: DriverSdkExtras
) : DriverLiveData {

    // general
    private val tasks: MutableList<Task> = Collections.synchronizedList(ArrayList<Task>(0))
    /**
     * Holds the last task update keyed by task id. It seeds new per-id feeds and is compared with
     * the next update to find removed tasks.
     */
    private val taskMap: ConcurrentHashMap<Long, Task> = ConcurrentHashMap()
    private val waypointMap: ConcurrentHashMap<Long, Waypoint> = ConcurrentHashMap()

    // specific task/waypoint
    private val taskLiveDataById = HashMap<Long?, MutableLiveData<Task?>>()
    private val waypointLiveDataById = HashMap<Long?, MutableLiveData<Waypoint?>>()

    // re-listened
    private val taskListSource = MutableLiveData<List<Task>>(tasks)
    override val taskList: MutableLiveData<List<Task>> = taskListSource
    /**
     * Only asks the fetcher for open tasks; taskList changes when the tasks arrive through
     * onTasksChanged.
     */
    override fun refreshTaskList() {
        taskFetcher.getOpenTasks()
    }

    // task/waypoint
    override fun task(taskId: Long): LiveData<Task?> {
        // Repeated calls with one id return the same feed. A new feed is seeded from the current
        // map, so an id missing from the last update starts as null.
        return taskLiveDataById.getOrPut(taskId) { MutableLiveData(taskMap[taskId]) }
    }

    override fun waypoint(waypointId: Long): LiveData<Waypoint?> {
        return waypointLiveDataById.getOrPut(waypointId) { MutableLiveData(waypointMap[waypointId]) }
    }

    private val clusterSource = MutableLiveData<List<Cluster>>(listOf())
    override val clusters: MutableLiveData<List<Cluster>> = clusterSource

    //
    // callbacks from internal components
    //
    internal fun onTasksChanged(updatedTaskMap: Map<Long, Task>) {
        // cleanup tasks/waypoints that don't exist anymore
        val removedTaskLiveData = ArrayList<MutableMap.MutableEntry<Long, Task>>()
        // Removals are found against the previous maps, so this must run before the maps are
        // cleared below.
        for (mutableEntry in taskMap) {
            if (!updatedTaskMap.containsKey(mutableEntry.key)) {
                removedTaskLiveData.add(mutableEntry)
            }
        }
        val removedWaypointLiveData = ArrayList<MutableMap.MutableEntry<Long, Waypoint>>()
        for (mutableEntry in waypointMap) {
            val waypoint = mutableEntry.value
            // A waypoint counts as removed when its task is gone or that task no longer has a
            // waypoint with this id, e.g. waypoint 5 of task 10 is removed if task 10 now holds
            // only waypoint 6.
            val task = updatedTaskMap[waypoint.taskId]
            val newWaypoint = task?.getWayPointById(mutableEntry.key)
            if (newWaypoint == null) {
                removedWaypointLiveData.add(mutableEntry)
            }
        }
        // Extras hear about removals before any feed changes, with tasks reported by id and
        // waypoints as the old objects.
        if (removedTaskLiveData.isNotEmpty()) {
            extras.onTasksRemoved(removedTaskLiveData.map { entry -> entry.key })
        }
        if (removedWaypointLiveData.isNotEmpty()) {
            extras.onWaypointsRemoved(removedWaypointLiveData.map { entry -> entry.value })
        }
        // update tasks/waypoints
        tasks.clear()
        taskMap.clear()
        waypointMap.clear()
        tasks.addAll(updatedTaskMap.values)
        for (task in tasks) {
            BringgLog.info("DriverSdkLiveData", "task list updated, task=$task")
            val taskId = task.id
            taskMap[taskId] = task
            taskLiveDataById[taskId]?.postValue(task)
            for (waypoint in task.wayPoints) {
                val waypointId = waypoint.id
                waypointMap[waypointId] = waypoint
                waypointLiveDataById[waypointId]?.postValue(waypoint)
            }
        }
        // cleanup removed tasks
        for (mutableEntry in removedWaypointLiveData) {
            val waypointId = mutableEntry.key
            waypointLiveDataById[waypointId]?.postValue(null)
        }
        for (mutableEntry in removedTaskLiveData) {
            val taskId = mutableEntry.key
            val task = mutableEntry.value
            taskLiveDataById[taskId]?.postValue(null)
            // Every waypoint of a removed task gets null, even one already nulled above.
            for (waypoint in task.wayPoints) {
                val waypointId = waypoint.id
                waypointLiveDataById[waypointId]?.postValue(null)
            }
        }

        // The posted list is a read-only copy of the synchronized list, so it stays a snapshot
        // and does not reflect the next clear and addAll.
        val immutableList = Collections.unmodifiableList(ArrayList(tasks))
        taskList.postValue(immutableList)
    }

    internal fun onClustersChanged(clusterResult: ClusterResult) {
        // Pickup areas come first in the combined list, then drop-off areas.
        clusters.postValue(clusterResult.pickupClusterAreas + clusterResult.dropOffClusterAreas)
    }
}
