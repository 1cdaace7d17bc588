/*
 * Keeps the in-memory task and break state in step with remote events, internal changes, server
 * task lists and the local database, and passes each change on to registered callbacks and
 * listeners. Most paths build a new task collection and hand it to syncTasksAndBreaks. That method
 * syncs runs, reports new tasks, replaces breaks when they differ, stores the combined
 * TasksAndBreaks, notifies list listeners and finds removals by comparing with the ids held before
 * the call. Database writes and the initial load run on the disk executor, while memory updates
 * and notifications run on the calling thread. The three lateinit listeners must be assigned
 * before init or any event reaches code that uses them, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
package evlaria.content.tasks

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import evlaria.content.ResultCallback
import evlaria.content.RunDataProvider
import evlaria.content.breaks.BreakMemoryStorage
import evlaria.content.breaks.BreakMemoryUpdater
import evlaria.content.inventory.InventoryUpdateExecutor
import evlaria.content.inventory.TaskInventoryChangedListener
import evlaria.controllers.TaskActionsProvider
import evlaria.driver.model.result.MassTaskRemoveResult
import evlaria.location.activityDetection.UserProvider
import evlaria.logging.BringgLog
import evlaria.models.Break
import evlaria.models.NoteData
import evlaria.models.TasksAndBreaks
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint
import evlaria.models.tasks.WaypointDataMigrator
import evlaria.notifications.OnTaskRemovedListener
import evlaria.notifications.RemoteTaskEventsCallback
import evlaria.providers.ConfigProvider
import evlaria.providers.TaskProvider
import evlaria.storage.db.BreaksPersistentStorage
import evlaria.storage.db.TasksStorage
import evlaria.tasks.TaskChangedListener
import evlaria.tasks.TaskMemoryStorage
import evlaria.tasks.TaskRemoveExecutor
import evlaria.util.Executors
import evlaria.util.annotations.Mockable
import evlaria.util.ext.replace

import java.util.LinkedList

/**
 * Represents logic for updating task data in memory.
 */
@Mockable
class TaskMemoryUpdater(configProvider: ConfigProvider,
                        private val taskProvider: TaskProvider,
                        private val breakMemoryStorage: BreakMemoryStorage,
                        taskActionsProvider: TaskActionsProvider,
                        userProvider: UserProvider,
                        private val taskMemoryStorage: TaskMemoryStorage,
                        private val tasksStorage: TasksStorage,
                        private val breaksStorage: BreaksPersistentStorage,
                        private val runDataProvider: RunDataProvider,
                        inventoryUpdateExecutor: InventoryUpdateExecutor,
                        private val executors: Executors)
    : RemoteTaskEventsCallback,
        TaskChangedListener,
        TaskRemoveExecutor,
        TaskInventoryChangedListener,
        BreakMemoryUpdater {

    private val logTag = "TaskMemoryUpdater"

    /**
     * Posted once per init from the disk thread, after the loaded tasks have been synced into
     * memory; exposed read-only through getTasksLoadedLiveData.
     */
    private val tasksLoaded = MutableLiveData<Collection<Task>>()

    /**
     * Receives forwarded remote events and the add, update and remove results derived here; also
     * passed into every taskUpdateActions.onTaskChanged call. As a HashSet, registering the same
     * callback twice has no effect.
     */
    private val taskEventsCallbacks = HashSet<RemoteTaskEventsCallback>()

    private val taskListChangedListeners = HashSet<TaskListChangedListener>()

    private val taskRemovedListeners = HashSet<OnTaskRemovedListener>()

    /**
     * Built from constructor parameters that are not kept as fields; it runs per-task change
     * actions with the stored and incoming versions.
     */
    private val taskUpdateActions = TaskUpdateActions(configProvider, taskActionsProvider, tasksStorage,
            userProvider, executors, inventoryUpdateExecutor, WaypointDataMigrator())

    lateinit var onNewTaskEventListener: OnNewTaskEventListener

    lateinit var onTasksRemovedEventListener: OnTasksRemovedEventListener

    lateinit var onTaskChangedListener: TaskChangedListener

    /**
     * Refreshes task data in memory.
     *
     * @param task updated task details
     */
    private fun refreshTask(task: Task) {
        // Unavailable tasks are routed to removal and unknown ids to addition; only a known,
        // available task goes through the in-place update below.
        val taskId = task.id
        if (!task.isAvailable) {
            onTaskRemoved(taskId)
            return
        }

        val existingTask = taskProvider.getTaskById(task.id)
        if (existingTask == null) {
            onTaskAdded(task)
            return
        }

        // Runs before the sync, with the version still held in memory as the old task.
        taskUpdateActions.onTaskChanged(existingTask, task, taskEventsCallbacks)

        val tasksList = taskProvider.taskList
        // replace swaps the element whose id matches; breaks are passed unchanged, so only the
        // task side of memory changes.
        syncTasksAndBreaks(tasksList.replace(task) { it.id == taskId }, breakMemoryStorage.breaks)

        taskEventsCallbacks.forEach {
            it.onTaskUpdated(task)
        }

        // Read after the sync, so the list already holds the new version. Each waypoint of the
        // updated task is pushed into the cluster area of every task holding a waypoint with that
        // id; e.g. if waypoint 3 of task 7 also appears in task 9, which has a cluster area, task
        // 9's area gets the new waypoint 3.
        val activeTasksWithClusterArea = taskProvider.taskList.filter { it.clusterArea != null }
        if (activeTasksWithClusterArea.isNotEmpty()) {
            task.wayPoints.forEach { wayPoint ->
                activeTasksWithClusterArea.forEach {
                    if (it.getWayPointById(wayPoint.id) != null) {
                        // clusterArea is non-null here because of the filter above.
                        it.clusterArea!!.updateWaypoint(wayPoint)
                    }
                }
            }
        }
    }

    /**
     * Updates task and breaks memory storage and notifies all the necessary parties
     *
     * @param tasksFromServer tasks from server
     * @param breaks breaks from server
     */
    private fun syncTasksAndBreaks(tasksFromServer: Collection<Task>, breaks: Collection<Break>) {
        // Snapshot of ids before memory is replaced; it decides which tasks count as new and which
        // ids were removed.
        val activeTaskIds = taskProvider.taskIds.toHashSet()
        val tasksAndBreaks = TasksAndBreaks(tasksFromServer.toList(), breaks.toList())
        // Runs are synced to the run ids present in the new combined data.
        runDataProvider.syncRuns(tasksAndBreaks.tasksAndBreaksByRunId.keys)
        // Only tasks flagged isNew whose id was not already in memory reach
        // onNewTaskEventListener, so syncing the same new task again does not report it twice.
        tasksFromServer
                .filter { it.isNew && !activeTaskIds.contains(it.id) }
                .forEach {
                    onNewTaskEventListener.onTaskAdded(it)
                }
        // Uses collection equality; breaks are replaced and logged only when they differ.
        if (breaks != breakMemoryStorage.breaks) {
            BringgLog.info(logTag, "breaks changed, new breaks=$breaks")
            breakMemoryStorage.updateBreaks(breaks)
        }
        // Memory is replaced before list listeners run, so they see the stored state.
        taskMemoryStorage.updateTasksAndBreaks(tasksAndBreaks)
        taskListChangedListeners.forEach { it.onTaskListChanged(tasksAndBreaks.taskMap) }
        // Ids held before but absent now; e.g. before {1, 2, 3} and tasksFromServer {2, 3, 4}
        // gives removed [1], while 4 may count as new.
        val removedTaskIds = activeTaskIds.filter { !tasksAndBreaks.containsTask(it) }
        if (removedTaskIds.isNotEmpty()) {
            notifyTasksRemoved(removedTaskIds)
            // The database delete is asynchronous; memory is already updated by this point.
            executors.disk().execute {
                tasksStorage.removeTasks(removedTaskIds)
            }
            // The result is only logged.
            onTasksRemovedEventListener.onTaskRemovedEvent(removedTaskIds.toLongArray(), null,
                    object : ResultCallback<MassTaskRemoveResult> {
                        override fun onResult(result: MassTaskRemoveResult) {
                            BringgLog.info(logTag, "handled task remove from task list, result=$result")
                        }
                    })

        }
    }

    /**
     * Notifies [OnTaskRemovedListener] about task delete events
     */
    private fun notifyTasksRemoved(removedTaskIds: Collection<Long>) {
        // Each listener gets one call per id, so 3 ids and 2 listeners give 6 calls.
        removedTaskIds.forEach {
            taskRemovedListeners.forEach { listener -> listener.onTaskRemoved(it) }
        }
    }

    /**
     * Returns task by task id
     *
     * @param task task need to find
     */
    private fun findTaskById(task: Task): Task? = taskProvider.getTaskById(task.id)

    /**
     * Returns [LiveData] with all tasks loaded from local storage
     */
    fun getTasksLoadedLiveData(): LiveData<Collection<Task>> {
        return tasksLoaded
    }

    /**
     * Loads all tasks from db and posts update
     */
    fun init() {
        // Both the read and the sync run on the disk thread, so every notification that
        // onTaskListUpdated triggers also happens there; tasksLoaded is posted only after memory
        // holds the tasks.
        executors.disk().execute {
            val tasks = tasksStorage.tasks
            onTaskListUpdated(tasks, breaksStorage.breaks)
            tasksLoaded.postValue(tasks)
        }
    }

    override fun onTaskRemoved(taskId: Long) {
        onTasksRemoved(listOf(taskId))
    }

    override fun onTasksRemoved(taskIds: Collection<Long>) {
        // Only ids currently in memory count as active; if none are, memory and the database are
        // left alone and only removed listeners are told.
        val activeTaskIds = taskIds.filter { taskProvider.containsTask(it) }.toHashSet()
        if (activeTaskIds.isEmpty()) {
            BringgLog.info(logTag, "taskIds=$taskIds removed by remote event, already removed locally")
            notifyTasksRemoved(taskIds)
            return
        }
        BringgLog.info(logTag, "taskIds=$activeTaskIds removed by remote event")
        executors.disk().execute {
            // Deletes every given id, including ones not in memory.
            tasksStorage.removeTasks(taskIds)
        }
        // Computed from the current list before the memory store drops the ids.
        val newTasks = taskProvider.taskList.filter { !activeTaskIds.contains(it.id) }
        taskMemoryStorage.removeTasks(taskIds)
        // A single active id is reported through onTaskRemoved; two or more go through one
        // onTasksRemoved call with the set.
        if (activeTaskIds.size == 1) {
            val taskId = activeTaskIds.first()
            taskEventsCallbacks.forEach {
                it.onTaskRemoved(taskId)
            }
        } else {
            taskEventsCallbacks.forEach {
                it.onTasksRemoved(activeTaskIds)
            }
        }
        syncTasksAndBreaks(newTasks, breakMemoryStorage.breaks)
        // Removed listeners hear about every passed id, not only the active ones.
        notifyTasksRemoved(taskIds)
    }

    override fun onTaskAdded(task: Task) {
        val taskId = task.id
        // A task whose id is already in memory is only logged; no callbacks or sync happen.
        val isTaskExist = taskProvider.containsTask(taskId)
        BringgLog.info(logTag, "task $task added by remote event, taskExist=$isTaskExist")
        if (!isTaskExist) {
            // Passes whatever the provider returns for this id after containsTask reported it
            // absent.
            taskUpdateActions.onTaskChanged(taskProvider.getTaskById(task.id), task, taskEventsCallbacks)
            // The task is appended to the current list; the sync may also report it to
            // onNewTaskEventListener if it is flagged new.
            val tasksWithNewTask = taskProvider.taskList + task
            syncTasksAndBreaks(tasksWithNewTask, breakMemoryStorage.breaks)
            taskEventsCallbacks.forEach {
                it.onTaskAdded(task)
            }
        }
    }

    override fun onTaskUpdated(task: Task) {
        val isTaskExist = taskProvider.containsTask(task.id)
        BringgLog.info(logTag, "remote update - task $task, taskExist=$isTaskExist")
        // The existence check above is only logged; refreshTask decides between add, update and
        // remove.
        refreshTask(task)
    }

    override fun onTaskAccepted(task: Task) {
        // The external listener is told first, then memory is refreshed, then callbacks are told
        // of the acceptance.
        onTaskChangedListener.onTaskChanged(task)
        refreshTask(task)
        taskEventsCallbacks.forEach {
            it.onTaskAccepted(task)
        }
    }

    override fun onTasksChanged(tasks: Collection<Task>) {
        BringgLog.info(logTag, "internal update - tasks $tasks")
        onTaskChangedListener.onTasksChanged(tasks)

        val addedTasks = LinkedList<Task>()
        val updatedTasks = LinkedList<Task>()
        val removedTaskIds = HashSet<Long>()

        // A mutable id map updated in place, so a later task in the batch with an id seen earlier
        // in the same batch is treated as an update of that earlier one.
        val tasksMap = taskProvider.taskList.associateTo(HashMap()) { it.id to it }

        tasks.forEach {
            // Unavailable tasks are marked for removal whether or not they are in memory.
            if (!it.isAvailable) {
                removedTaskIds.add(it.id)
            } else {
                val existingTask = tasksMap[it.id]

                taskUpdateActions.onTaskChanged(existingTask, it, taskEventsCallbacks)

                tasksMap[it.id] = it
                if (existingTask == null) {
                    addedTasks.add(it)
                } else {
                    updatedTasks.add(it)
                }
            }

        }
        // Removed ids are dropped after the loop; e.g. memory {1, 2} and batch [2 unavailable, 5
        // available] give map {1, 5}, added [5] and removed {2}.
        tasksMap.keys.removeAll(removedTaskIds)
        syncTasksAndBreaks(tasksMap.values, breakMemoryStorage.breaks)
        // Removal callbacks come after the sync; the database delete is asynchronous.
        if (removedTaskIds.isNotEmpty()) {
            executors.disk().execute {
                tasksStorage.removeTasks(removedTaskIds)
            }
            if (removedTaskIds.size == 1) {
                val taskId = removedTaskIds.first()
                taskEventsCallbacks.forEach {
                    it.onTaskRemoved(taskId)
                }
            } else {
                taskEventsCallbacks.forEach {
                    it.onTasksRemoved(removedTaskIds)
                }
            }

        }

        // Added callbacks fire before updated ones, one call per task per callback.
        if (addedTasks.isNotEmpty()) {
            addedTasks.forEach { task ->
                taskEventsCallbacks.forEach {
                    it.onTaskAdded(task)
                }
            }
        }
        if (updatedTasks.isNotEmpty()) {
            updatedTasks.forEach { task ->
                taskEventsCallbacks.forEach {
                    it.onTaskUpdated(task)
                }
            }

        }
    }

    override fun onTaskPostponed(taskId: Long) {
        // Only forwarded; memory is not touched.
        taskEventsCallbacks.forEach {
            it.onTaskPostponed(taskId)
        }
    }

    override fun onWaypointAdded(task: Task, waypoint: Waypoint) {
        // Does nothing, with no callbacks, when the stored task already has a waypoint with this
        // id.
        val taskById = taskProvider.getTaskById(task.id)
        val waypointById = taskById?.getWayPointById(waypoint.id)
        if (waypointById == null) {
            // The waypoint is added to the incoming task object, which is then saved and
            // refreshed; if the task was not in memory, refreshTask adds it when available.
            task.addWayPoint(waypoint)
            executors.disk().execute {
                tasksStorage.updateTask(task)
            }
            refreshTask(task)
            taskEventsCallbacks.forEach {
                it.onWaypointAdded(task, waypoint)
            }
        }
    }

    override fun onWaypointUpdate(task: Task, waypoint: Waypoint) {
        refreshTask(task)
        taskEventsCallbacks.forEach {
            it.onWaypointUpdate(task, waypoint)
        }
    }

    override fun onWaypointViewed(task: Task, waypoint: Waypoint) {
        refreshTask(task)
        taskEventsCallbacks.forEach {
            it.onWaypointViewed(task, waypoint)
        }
    }

    override fun onNewTaskNote(task: Task, noteData: NoteData) {
        BringgLog.info(logTag, "new note for taskId=${task.id}, note=$noteData")
        // Looked up by the note's waypoint id on the incoming task. When it is found, the task is
        // refreshed through onWaypointUpdate, which also forwards onWaypointUpdate to callbacks
        // before the note itself is forwarded.
        val waypointId = task.getWayPointById(noteData.waypointId)
        if (waypointId == null) {
            onTaskChanged(task)
        } else {
            onWaypointUpdate(task, waypointId)
        }
        taskEventsCallbacks.forEach {
            it.onNewTaskNote(task, noteData)
        }
    }

    override fun onTaskCanceled(taskId: Long) {
        onTasksCanceled(listOf(taskId))
    }

    /**
     * Handles tasks cancel
     *
     * @param taskIds task ids
     */
    fun onTasksCanceled(taskIds: Collection<Long>) {
        BringgLog.info(logTag, "taskIds=$taskIds going to be removed by remote event")
        // The database delete covers all ids, whether or not they are in memory.
        executors.disk().execute {
            tasksStorage.removeTasks(taskIds)
        }
        // Holds the in-memory tasks whose ids are being canceled; when it is empty, only removed
        // listeners are told.
        val newTasks = taskProvider.taskList.filter { taskIds.contains(it.id) }.toHashSet()
        if (newTasks.isEmpty()) {
            notifyTasksRemoved(taskIds)
            return
        }
        // The remaining tasks, matched by Task equality against the set.
        val tasks = taskProvider.taskList.filter { !newTasks.contains(it) }
        newTasks.forEach {
            // Each canceled task is marked in the memory store by its id and externalId.
            taskMemoryStorage.cancelTaskById(it.id, it.externalId, null)
        }

        if (newTasks.size == 1) {
            val taskId = newTasks.first().id
            taskEventsCallbacks.forEach {
                it.onTaskRemoved(taskId)
            }
        } else {
            taskEventsCallbacks.forEach {
                it.onTasksRemoved(newTasks.map { task -> task.id })
            }
        }
        syncTasksAndBreaks(tasks, breakMemoryStorage.breaks)
        notifyTasksRemoved(taskIds)
    }

    /**
     * Registers events callback
     *
     * @param callback callback need to be registered
     */
    fun registerTaskEventsCallback(callback: RemoteTaskEventsCallback) {
        taskEventsCallbacks.add(callback)
    }

    /**
     * Handles fetched task list
     *
     * @param tasks tasks from server
     * @param breaks breaks from server
     *
     * @see syncTasksAndBreaks
     */
    fun onTaskListUpdated(tasks: Collection<Task>, breaks: Collection<Break>) {
        // Unavailable tasks are canceled first, so the checks below see memory without them.
        val tasksToCancel = tasks.filter { !it.isAvailable }.map { it.id }.toHashSet()
        if (tasksToCancel.isNotEmpty()) {
            onTasksCanceled(tasksToCancel)
        }
        // Each remaining task is compared with what memory holds before the final sync, giving
        // onTaskAdded for unknown ids and onTaskUpdated for known ones.
        val newTasks = tasks.filter { !tasksToCancel.contains(it.id) }
        newTasks.forEach { task ->
            taskUpdateActions.onTaskChanged(findTaskById(task), task, taskEventsCallbacks)
            if (findTaskById(task) == null) {
                taskEventsCallbacks.forEach {
                    it.onTaskAdded(task)
                }
            } else {
                taskEventsCallbacks.forEach {
                    it.onTaskUpdated(task)
                }
            }
        }

        // The given list replaces memory, so any held task missing from it is reported removed by
        // the sync; e.g. memory {1, 2} and list [2, 3] give 3 added, 2 updated and 1 removed.
        syncTasksAndBreaks(newTasks, breaks)
    }

    override fun onInventoryChanged(task: Task) {
        // Inventory changes are handled as an ordinary task change.
        onTaskChanged(task)
    }

    /**
     * Clears all tasks and breaks in memory
     */
    fun clear() {
        // Skips the sync when nothing is held. Otherwise syncing empty collections clears the
        // breaks and reports every held task as removed.
        if (taskProvider.getTaskCount() > 0 || breakMemoryStorage.breaks.isNotEmpty()) {
            syncTasksAndBreaks(emptyList(), emptyList())
        }
    }

    override fun addBreak(br: Break) {
        BringgLog.info(logTag, "internal update: addBreak() called with: break = [$br]")
        // Appends without checking for an existing id; tasks, runs and list listeners are not
        // touched by the break methods.
        val newBreaks = breakMemoryStorage.breaks + br
        breakMemoryStorage.updateBreaks(newBreaks)
        taskMemoryStorage.updateTasksAndBreaks(TasksAndBreaks(taskProvider.taskList.toList(), newBreaks))
    }

    override fun updateBreak(br: Break) {
        BringgLog.info(logTag, "internal update: updateBreak() called with: break = [$br]")
        // Replaces the break whose id matches.
        val newBreaks = breakMemoryStorage.breaks.replace(br) { it.id == br.id }
        breakMemoryStorage.updateBreaks(newBreaks)
        taskMemoryStorage.updateTasksAndBreaks(TasksAndBreaks(taskProvider.taskList.toList(), newBreaks))
    }

    override fun removeBreak(id: Long) {
        BringgLog.info(logTag, "internal update: removeBreak() called with: id = [$id]")
        // Nothing changes when no break has this id.
        val existingBreak = breakMemoryStorage.getBreak(id)
        if (existingBreak != null) {
            val newBreaks = breakMemoryStorage.breaks.toMutableList().apply {
                remove(existingBreak)
            }
            breakMemoryStorage.updateBreaks(newBreaks)
            taskMemoryStorage.updateTasksAndBreaks(TasksAndBreaks(taskProvider.taskList.toList(), newBreaks))

        }
    }

    /**
     * Listener sets are HashSets, so registering twice has no effect and one unregister removes
     * the listener.
     */
    fun registerTaskRemovedListener(listener: OnTaskRemovedListener) {
        taskRemovedListeners.add(listener)
    }

    fun unRegisterTaskRemovedListener(listener: OnTaskRemovedListener) {
        taskRemovedListeners.remove(listener)
    }

    fun registerTaskListChangedListener(listener: TaskListChangedListener) {
        taskListChangedListeners.add(listener)
    }

    fun unRegisterTaskListChangedListener(listener: TaskListChangedListener) {
        taskListChangedListeners.remove(listener)
    }

    /**
     * Handles newly added tasks
     *
     * @param tasks tasks added to server
     */
    fun onTasksAdded(tasks: Collection<Task>) {
        // Insertion order is kept for the log line.
        val newTaskList = LinkedHashSet<Long>()
        val updatedTaskList = LinkedList<Long>()
        // a copy: the provider's list is read-only; the sync below stores it
        val taskList = ArrayList(taskProvider.taskList)
        tasks.forEach { task ->
            taskUpdateActions.onTaskChanged(findTaskById(task), task, taskEventsCallbacks)

            val taskId = task.id
            // Membership is checked against memory rather than the copy, so the add-or-update
            // choice reflects the state before this batch.
            if (taskProvider.containsTask(taskId)) {
                updatedTaskList.add(taskId)
                taskEventsCallbacks.forEach {
                    it.onTaskUpdated(task)
                }
                // The copy is modified in place and passed to the sync.
                taskList[taskList.indexOfFirst { it.id == taskId }] = task

            } else {
                // New tasks are appended to the copy after all existing ones.
                newTaskList.add(taskId)
                taskList.add(task)
                taskEventsCallbacks.forEach {
                    it.onTaskAdded(task)
                }
            }
        }
        BringgLog.info(logTag, "tasks added, new taskIds=$newTaskList updated task ids=$updatedTaskList")
        // Tasks not in the batch stay in the copy, so the sync reports nothing removed for them.
        syncTasksAndBreaks(taskList, breakMemoryStorage.breaks)
    }
}
