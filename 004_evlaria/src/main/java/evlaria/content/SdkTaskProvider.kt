/*
 * Keeps tasks in memory in an insertion-ordered synchronized map keyed by id, and answers queries
 * by status, waypoint, priority and location from snapshots copied under the map's lock. Writes
 * come through addTask, onTaskChanged, onInventoryChanged, updateTasksAndBreaks, removeTasks and
 * cancelTaskById, and each one posts the map to taskMapData for LiveData observers. Every stored
 * task first gets its service plan, cancel reasons and waypoint actions from the config and action
 * providers. For that reason init must run before any task is added or any unstarted-task query is
 * made. The active task is held both in a volatile field for immediate reads and in LiveData for
 * observers.
 */
package evlaria.content

import android.location.Location

import androidx.collection.LongSparseArray
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import evlaria.content.inventory.TaskInventoryChangedListener
import evlaria.controllers.TaskActionsProvider
import evlaria.logging.BringgLog
import evlaria.models.CancellationReason
import evlaria.models.TasksAndBreaks
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint
import evlaria.providers.ConfigProvider
import evlaria.providers.LocalUserProvider
import evlaria.providers.LocationWaypointProvider
import evlaria.providers.TaskAndWaypointProvider
import evlaria.tasks.TaskMemoryStorage
import evlaria.util.LocationUtil

import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedList

class SdkTaskProvider : TaskAndWaypointProvider, TaskMemoryStorage, LocationWaypointProvider,
    TaskInventoryChangedListener {

    companion object {
        private const val TAG = "SdkTaskProvider"
    }

    /**
     * Set by init and read when tasks are added and by getUnStartedTasksWithoutPickups; using it
     * earlier throws, because it is lateinit.
     */
    private lateinit var configProvider: ConfigProvider
    private lateinit var taskActionsProvider: TaskActionsProvider

    /**
     * Starts with an empty map; each write then posts tasksById itself as the new value.
     */
    private val taskMapData = MutableLiveData<MutableMap<Long, Task>>(LinkedHashMap())

    /**
     * Exposes the same LiveData under a read-only Map type; the cast only widens the view of the
     * stored value.
     */
    @Suppress("UNCHECKED_CAST")
    fun taskMapLiveData(): LiveData<Map<Long, Task>> = taskMapData as LiveData<Map<Long, Task>>

    /**
     * Insertion-ordered, so every scan below follows the order in which ids were first added;
     * single get and put calls lock on their own, but iteration goes through the tasks() snapshot.
     */
    private val tasksById =
        Collections.synchronizedMap<Long, Task>(LinkedHashMap())
    private val activeTaskData = MutableLiveData<Task?>()
    val activeTask = activeTaskData as LiveData<Task?>
    /**
     * Updated synchronously, unlike activeTaskData whose postValue delivers later; removeTasks
     * reads it to decide whether the removed ids include the active task.
     */
    @Volatile
    private var latestActiveTask: Task? = null

    /** A copy of the held tasks, taken under the map's lock, for iterating while other threads change the map. */
    private fun tasks(): List<Task> = synchronized(tasksById) { ArrayList(tasksById.values) }

    /**
     * Only configProvider and taskActionsProvider are stored; userProvider is accepted and
     * ignored.
     */
    @Suppress("UNUSED_PARAMETER")
    fun init(
        configProvider: ConfigProvider, userProvider: LocalUserProvider,
        taskActionsProvider: TaskActionsProvider
    ) {
        this.configProvider = configProvider
        this.taskActionsProvider = taskActionsProvider
    }

    /**
     * Puts the requested statuses into a set, then keeps matching tasks in map order; calling it
     * with no statuses returns an empty list.
     */
    override fun getTasksByStatus(vararg status: Int): MutableList<Task> {
        val taskStatusToFind: MutableSet<Int> = HashSet(status.size)
        for (statusToFind in status) {
            taskStatusToFind.add(statusToFind)
        }

        val tasksToRetrieve: MutableList<Task> = LinkedList()
        for (task in tasks()) {
            if (task.status in taskStatusToFind) {
                tasksToRetrieve.add(task)
            }
        }
        return tasksToRetrieve
    }

    override fun getTaskById(taskId: Long): Task? {
        return tasksById[taskId]
    }

    override fun containsTask(taskId: Long): Boolean = tasksById.containsKey(taskId)

    /**
     * Returns a fresh list, so later map changes don't alter what the caller holds.
     */
    override fun getTaskIds(): Collection<Long> = ArrayList(tasksById.keys)

    override fun isCheckedIn(): Boolean {
        for (task in tasks()) {
            if (task.isCheckedIn) {
                return true
            }
        }
        return false
    }

    /**
     * Maps each started task's id to its current waypoint id.
     */
    override fun getStartedTasksIds(): LongSparseArray<Long> {
        val startedTasks = LongSparseArray<Long>()
        for (task in tasks()) {
            if (task.isStarted) {
                startedTasks.put(task.id, task.currentWayPointId)
            }
        }
        return startedTasks
    }

    override fun getWayPoint(taskId: Long, waypointId: Long): Waypoint? {
        val task = getTaskById(taskId)
        if (task == null) {
            BringgLog.error(
                TAG,
                "task not found locally, taskId=$taskId, currentTaskCount=${getTaskCount()}"
            )
            return null
        }
        return task.getWayPointById(waypointId)
    }

    /**
     * Searches tasks in map order and returns the first task's matching waypoint.
     */
    override fun getWayPoint(waypointId: Long): Waypoint? {
        for (task in tasks()) {
            val waypoint = task.getWayPointById(waypointId)
            if (waypoint != null) {
                return waypoint
            }
        }
        return null
    }

    /**
     * Only assigned tasks are ranked; returns null when none are assigned.
     */
    override fun getHighestPriorityTask(): Task? {
        return tasks()
            .filter { it.isAssigned }
            .sortedWith(HighestPriorityTaskComparator)
            .firstOrNull()
    }

    override fun getAcceptedTasks(): List<Task> {
        return tasks()
            .filter { it.isAssigned && it.isAccepted }
            .sortedWith(AcceptedTaskComparator)
    }

    override fun hasStartedTasks(): Boolean {
        return tasks().any { it.isStarted }
    }

    override fun getTaskByWaypointId(wayPointId: Long): Task? {
        return tasks().firstOrNull { it.getWayPointById(wayPointId) != null }
    }

    /**
     * In cluster mode, only tasks whose pickup is done and whose current waypoint
     * is neither started nor done are considered
     */
    override fun getUnStartedTasksWithoutPickups(): MutableList<Task> {
        // Cluster mode keeps a task only when waypoint 0 (the pickup) is done and the current
        // waypoint is a different one that is neither started nor done. Example: waypoints [A
        // done, B fresh] with current B passes, but with current A it fails.
        val configuration = configProvider.configuration
        val allTasks: Collection<Task> = if (configuration.isClusterMode) {
            tasks().asSequence()
                .filter {
                    val activeWp = it.currentWayPoint
                    val pickupWp: Waypoint? = if (it.size() == 0) {
                        null
                    } else {
                        it.wayPoints[0]
                    }

                    activeWp != null && pickupWp != null
                            && activeWp.id != pickupWp.id // active waypoint is past the pickup
                            && pickupWp.isDone
                            && !activeWp.isStarted && !activeWp.isDone
                }
                .toMutableList()
        } else {
            tasks()
        }

        val tasksWithoutPickup: MutableList<Task> = LinkedList()
        for (task in allTasks) {
            // In both modes, free, started and cluster tasks are excluded.
            if (task.isFree || task.isStarted || task.isCluster) {
                continue
            }
            tasksWithoutPickup.add(task)
        }
        tasksWithoutPickup.sortWith(UnstartedTaskComparator)
        return tasksWithoutPickup
    }

    override fun getTaskCount(): Int {
        return tasksById.values.size
    }

    /**
     * Scans tasks in map order. The first late task returns -2, and the first started task that is
     * not checked in returns its own status. Checked-in tasks overwrite the fallback, which
     * otherwise stays 1, and an empty map returns 0. Example: [checked-in status 5, started status
     * 3] returns 3.
     */
    override fun getCurrentStatus(): Int {
        val allTasks = tasks()
        if (allTasks.isEmpty()) {
            return 0
        }

        var status = 1
        for (task in allTasks) {
            if (task.isLate) {
                return -2
            }
            if (task.isCheckedIn) {
                status = task.status
                continue
            }
            if (task.isStarted) {
                return task.status
            }
        }
        return status
    }

    /**
     * Returns a read-only copy of the tasks.
     */
    override fun getTaskList(): Collection<Task> {
        return Collections.unmodifiableList(ArrayList(tasksById.values))
    }

    /**
     * Fills in config data before the put. Reusing an existing id replaces that task, but its key
     * keeps its original position in the map.
     */
    fun addTask(newTask: Task) {
        populateConfigurationData(newTask)
        tasksById[newTask.id] = newTask
        taskMapData.postValue(tasksById)
    }

    override fun onTaskChanged(task: Task) {
        addTask(task)
    }

    /**
     * Ids that aren't held are ignored; if the active task is among the removed ids, it is cleared
     * too.
     */
    override fun removeTasks(taskIds: Collection<Long>) {
        tasksById.keys.removeAll(taskIds)
        taskMapData.postValue(tasksById)
        val activeTask = latestActiveTask
        if (activeTask != null && taskIds.contains(activeTask.id)) {
            setActiveTask(null)
        }
    }

    /**
     * Clearing first drops every task that is missing from the new batch; observers are notified
     * once, after the whole batch is stored.
     */
    override fun updateTasksAndBreaks(tasksAndBreaks: TasksAndBreaks) {
        tasksById.clear()
        if (tasksAndBreaks != null) {
            for (task in tasksAndBreaks.tasks) {
                populateConfigurationData(task)
                tasksById[task.id] = task
            }
        }
        taskMapData.postValue(tasksById)
    }

    /**
     * Only removes the task locally; externalId and cancellationReason are not used.
     */
    override fun cancelTaskById(
        taskId: Long,
        externalId: String?,
        cancellationReason: CancellationReason?,
    ) {
        removeTasks(mutableListOf(taskId))
    }


    override fun setActiveTask(task: Task?) {
        latestActiveTask = task
        activeTaskData.postValue(task)
    }

    /**
     * Picks the started task with the latest startTime and returns its current waypoint id, or 0
     * when nothing is started. Example: started tasks with startTime 100 and 200 give the current
     * waypoint of the 200 one.
     */
    override fun getActiveWaypointId(): Long {
        return tasks()
            .filter { it.isStarted }
            .maxByOrNull { it.startTime }
            ?.run { currentWayPointId }
            ?: 0L
    }

    /**
     * Returns 0 for a null location or when no task has waypoints; on equal distances the first
     * waypoint in map order wins.
     */
    override fun getClosestWaypointId(location: Location?): Long {
        return if (location == null) 0L
        else {
            val allWaypoints: MutableList<Waypoint> = ArrayList()
            for (task in tasks()) {
                allWaypoints.addAll(task.wayPoints)
            }

            allWaypoints
                .minByOrNull {
                    LocationUtil.distanceBetween(
                        it.lat, it.lng, location.latitude, location.longitude
                    )
                }
                ?.id ?: 0L
        }
    }

    override fun onInventoryChanged(task: Task) {
        onTaskChanged(task)
    }

    /**
     * The service plan is set only when the task has one, while cancel reasons are recomputed on
     * every call.
     */
    private fun populateConfigurationData(task: Task) {
        // populate service plan
        if (task.hasServicePlan()) {
            val servicePlanProvider = configProvider.configuration.servicePlanProvider
            val servicePlan = servicePlanProvider.getServicePlan(task.servicePlanId)
            task.servicePlan = servicePlan
        }

        // populate cancel reasons
        val cancelActionsProvider = configProvider.configuration.taskCancelReasonsProvider
        task.cancelReasons = cancelActionsProvider.getTaskCancelReasons(task)

        for (waypoint in task.wayPoints) {
            // The callback stores the waypoint's top-level actions, then computes its remaining
            // mandatory actions from only those whose rule is mandatory.
            taskActionsProvider.getTopLevelActions(waypoint, task) {
                waypoint.topLevelActions = it
                val mandatoryTopLevelActions =
                    it.filter { it.rule.isMandatory }

                waypoint.remainingMandatoryActions = taskActionsProvider.getRemainingActions(
                    waypoint, task, mandatoryTopLevelActions, true
                )
            }
        }
    }

}
