/*
 * Keeps the current tasks and breaks in memory as one TasksAndBreaks snapshot and answers task,
 * waypoint and status queries from it. Each mutation builds a new snapshot and goes through
 * updateTasksAndBreaks. That method swaps the snapshot, clears the active task if it is gone,
 * posts the snapshot to LiveData observers and rebuilds clusters. Queries read the field directly,
 * so they see a change before observers or the derived active break do. Clustering is skipped
 * until init supplies a ConfigProvider.
 */
package evlaria.content.tasks

import android.location.Location
import androidx.collection.LongSparseArray
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import evlaria.content.breaks.BreakMemoryStorage
import evlaria.content.inventory.TaskInventoryChangedListener
import evlaria.controllers.task.ClusterResult
import evlaria.controllers.task.TaskClusterer
import evlaria.logging.BringgLog
import evlaria.models.Break
import evlaria.models.CancellationReason
import evlaria.models.TasksAndBreaks
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint
import evlaria.providers.ConfigProvider
import evlaria.providers.LocationWaypointProvider
import evlaria.providers.TaskAndWaypointProvider
import evlaria.tasks.TaskMemoryStorage
import evlaria.util.LocationUtil
import evlaria.util.annotations.Mockable
import evlaria.util.ext.replace
import java.util.Collections

@Mockable
internal class TasksBreaksMemoryStorage : TaskAndWaypointProvider,
    TaskMemoryStorage, LocationWaypointProvider, TaskInventoryChangedListener, BreakMemoryStorage {
    /**
     * Null until init; rebuildClusters does nothing while it is null.
     */
    private var configProvider: ConfigProvider? = null
    /**
     * The snapshot every query reads; it is replaced as a whole rather than edited.
     */
    private var currentTasksAndBreaks = TasksAndBreaks(emptyList(), emptyList())
    private val mutableTasksAndBreaks: MutableLiveData<TasksAndBreaks> = MutableLiveData(currentTasksAndBreaks)
    val tasksAndBreaks: LiveData<TasksAndBreaks> = mutableTasksAndBreaks
    /**
     * Maps each delivered snapshot to its first break with isActive, or null when none is active.
     */
    private val activeBreakLiveData =
        Transformations.map(mutableTasksAndBreaks) { tasksAndBreaks -> tasksAndBreaks.breaks.firstOrNull { it.isActive } }
    override val activeBreak = activeBreakLiveData

    /**
     * Set only through setActiveTask's postValue, so its value can trail the latest call until the
     * main thread delivers it.
     */
    private val mutableActiveTask = MutableLiveData<Task?>()
    val activeTask: LiveData<Task?> = mutableActiveTask

    /**
     * Stays null until a rebuild with a non-empty task list posts a ClusterResult.
     */
    private val mutableClusterAreas = MutableLiveData<ClusterResult?>()
    val clusterAreas: LiveData<ClusterResult?> = mutableClusterAreas

    /**
     * Builds clusters with TaskClusterer and posts them only when they differ from the current
     * value; an empty list returns before clustering.
     */
    private fun rebuildClusters(tasks: List<Task>) {
        configProvider?.let {
            if (tasks.isEmpty()) return
            val clusterResult = TaskClusterer(
                tasks,
                it
            ).generateClusters()

            val newClusterCount = clusterResult.run { pickupClusterAreas.count() + dropOffClusterAreas.count() }
            val existingClusterCount = mutableClusterAreas.value?.run { pickupClusterAreas.count() + dropOffClusterAreas.count() } ?: 0
            // Counts the combined pickup and drop-off areas first, then compares each list with
            // equals. For example, 2 pickup plus 1 drop-off against an existing 3 passes the count
            // check, but both lists must still match for the rebuild to be skipped.
            if (newClusterCount == existingClusterCount && clusterResult.pickupClusterAreas == mutableClusterAreas.value?.pickupClusterAreas && clusterResult.dropOffClusterAreas == mutableClusterAreas.value?.dropOffClusterAreas
            ) {
                BringgLog.info(
                    TAG,
                    "clusters are the same, ignoring clusters rebuild, existing cluster count = $existingClusterCount"
                )
                return
            }

            mutableClusterAreas.postValue(clusterResult)
        }
    }

    /**
     * Clusters the tasks already held, because updates made before this call skipped clustering.
     */
    fun init(configProvider: ConfigProvider) {
        this.configProvider = configProvider
        rebuildClusters(tasks = currentTasksAndBreaks.tasks)
    }

    /**
     * Turns the vararg into a set for membership checks; passing no statuses yields an empty list.
     */
    override fun getTasksByStatus(vararg status: Int): List<Task> {
        val statusesToCheck = status.toSet()
        return currentTasksAndBreaks.tasks.filter { task -> task.status in statusesToCheck }
    }

    override fun getTaskById(taskId: Long): Task? {
        return currentTasksAndBreaks.taskMap[taskId]
    }

    override fun containsTask(id: Long): Boolean {
        return currentTasksAndBreaks.taskMap[id] != null
    }

    override fun getTaskIds(): Collection<Long> {
        return currentTasksAndBreaks.taskMap.keys
    }

    override fun isCheckedIn(): Boolean {
        return currentTasksAndBreaks.tasks.any { it.isCheckedIn }
    }

    /**
     * Maps each started task's id to its current waypoint id.
     */
    override fun getStartedTasksIds(): LongSparseArray<Long> {
        val startedTasks = LongSparseArray<Long>();
        currentTasksAndBreaks.tasks.filter { it.isStarted }.forEach {
            startedTasks.put(it.id, it.currentWayPointId)
        }
        return startedTasks
    }

    /**
     * Logs and returns null when the task is unknown; otherwise it asks that task for the
     * waypoint.
     */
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
     * Scans tasks in list order and returns the first task's matching waypoint.
     */
    override fun getWayPoint(waypointId: Long): Waypoint? {
        currentTasksAndBreaks.tasks.forEach { task ->
            val wayPoint = task.getWayPointById(waypointId)
            if (wayPoint != null) {
                return wayPoint
            }
        }
        return null
    }

    override fun getHighestPriorityTask(): Task? {
        // Considers only assigned tasks and sorts all of them to take the first; returns null when
        // none is assigned.
        return currentTasksAndBreaks.tasks.filter { it.isAssigned }.sortedWith(HighestPriorityComparator.instance).firstOrNull()
    }

    override fun getAcceptedTasks(): List<Task> {
        return currentTasksAndBreaks.tasks.filter { it.isAssigned && it.isAccepted }.sortedWith(AcceptedTaskComparator.instance)
    }

    override fun hasStartedTasks(): Boolean {
        return currentTasksAndBreaks.tasks.any { task -> task.isStarted }
    }

    override fun getTaskByWaypointId(wayPointId: Long): Task? {
        return currentTasksAndBreaks.tasks.firstOrNull { task -> task.getWayPointById(wayPointId)!=null; }
    }

    /**
     * Excludes free, started and cluster tasks, then orders the rest by priority.
     */
    override fun getUnStartedTasksWithoutPickups(): List<Task> {
        return currentTasksAndBreaks.tasks.filter { task ->
            !task.isFree && !task.isStarted && !task.isCluster
        }.sortedWith(UnstartedTaskComparator.instance)
    }

    override fun getTaskCount(): Int {
        return currentTasksAndBreaks.tasks.size
    }

    /**
     * Returns 0 with no tasks. It returns -2 once a late task is reached, or the status of a
     * started task that is not checked in, whichever comes first. Otherwise it returns the last
     * checked-in task's status, or 1. For example, [checked-in status 3, checked-in status 4]
     * gives 4, and [checked-in 3, started 5] gives 5.
     */
    override fun getCurrentStatus(): Int {
        val tasks = currentTasksAndBreaks.tasks
        if (tasks.isEmpty()) {
            return 0
        }
        var status = 1
        for (task in tasks) {
            if (task.isLate) {
                return -2
            }
            if (task.isCheckedIn) {
                status = task.status
            } else {
                if (task.isStarted) {
                    return task.status
                }
            }
        }
        return status
    }

    override fun getTaskList(): Collection<Task> {
        // Copies the list before wrapping it, so callers hold a read-only list detached from the
        // stored one.
        return Collections.unmodifiableList(currentTasksAndBreaks.tasks.toList())
    }

    /**
     * Replaces the stored task with the same id when present, otherwise appends it; breaks carry
     * over unchanged.
     */
    override fun onTaskChanged(task: Task) {
        BringgLog.info(
            TAG,
            "task changed\n" +
                    "updatedTask=$task\n" +
                    "existingTask=${getTaskById(task.id)} "
        )
        if (containsTask(task.id)) {
            updateTasksAndBreaks(
                TasksAndBreaks(
                    currentTasksAndBreaks.tasks.replace(
                        task,
                        TaskIdPredicate(task)
                    ),
                    getBreaks().toList()
                )
            )
        } else {
            updateTasksAndBreaks(
                TasksAndBreaks(
                    currentTasksAndBreaks.tasks + task,
                    getBreaks().toList()
                )
            )
        }
    }

    override fun removeTasks(taskIds: Collection<Long>) {
        BringgLog.info(TAG, "removing tasks, ids=$taskIds")
        val updatedTaskList =
            currentTasksAndBreaks.tasks.filter { task -> task.id !in taskIds }
        updateTasksAndBreaks(
            TasksAndBreaks(
                updatedTaskList,
                getBreaks().toList()
            )
        )
    }

    /**
     * Assigns the field before posting, so synchronous queries see the new snapshot at once. The
     * active task is cleared when its id is no longer in the snapshot.
     */
    override fun updateTasksAndBreaks(tasksAndBreaks: TasksAndBreaks) {
        currentTasksAndBreaks = tasksAndBreaks
        mutableActiveTask.value?.let { activeTask ->
            if (!tasksAndBreaks.containsTask(activeTask.id)) {
                setActiveTask(null)
            }
        }
        // postValue delivers on the main thread later, and several posts before delivery reach
        // observers only as the last one.
        mutableTasksAndBreaks.postValue(tasksAndBreaks)
        rebuildClusters(tasksAndBreaks.tasks)
    }

    /**
     * Removes the task by id only; externalId and cancellationReason are not used here.
     */
    override fun cancelTaskById(
        taskId: Long,
        externalId: String?,
        cancellationReason: CancellationReason?
    ) {
        removeTasks(mutableListOf(taskId))
    }

    override fun setActiveTask(task: Task?) {
        mutableActiveTask.postValue(task)
    }

    /**
     * Takes the current waypoint of the started task with the latest startTime, or 0 when none is
     * started.
     */
    override fun getActiveWaypointId(): Long {
        return currentTasksAndBreaks.tasks.filter { task -> task.isStarted }.maxByOrNull { task -> task.startTime }?.currentWayPointId ?: 0L
    }

    /**
     * Picks the waypoint nearest the location across every task by LocationUtil.distanceBetween.
     * It returns 0 for a null location or when there are no waypoints.
     */
    override fun getClosestWaypointId(location: Location?): Long {
        if (location == null) return 0L

        return currentTasksAndBreaks.tasks.map { task -> task.wayPoints }.flatten()
            .minByOrNull { waypoint ->
                LocationUtil.distanceBetween(
                    waypoint.lat,
                    waypoint.lng,
                    location.latitude,
                    location.longitude
                )
            }?.id ?: 0L
    }

    /**
     * Inventory changes are stored the same way as any task change.
     */
    override fun onInventoryChanged(task: Task) {
        onTaskChanged(task)
    }

    override fun getBreaks(): Collection<Break> = currentTasksAndBreaks.breaks
    /**
     * Keeps the current tasks and replaces only the breaks.
     */
    override fun updateBreaks(breaks: Collection<Break>) {
        updateTasksAndBreaks(TasksAndBreaks(currentTasksAndBreaks.tasks.toList(), breaks.toList()))
    }

    companion object {
        private const val TAG = "SdkTaskProvider"
    }
}
