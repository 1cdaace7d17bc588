/*
 * Fetches the user's tasks from the server and reconciles them with the copies held in memory
 * (TaskProvider, TaskMemoryUpdater) and on disk (TasksStorage). A full poll runs through
 * getOpenTasks and updateLocalTasks with removal of missing tasks. Targeted refreshes go through
 * the delayed batch fetcher into batchGetTasks, which updates without removing anything.
 * Single-task fetches (fetchTask with a callback, and fetchBroadcastTask) go through
 * processFetchedTask. In every path, a task with unacknowledged local calls in
 * pendingTaskRequestData is refetched instead of being overwritten, and disk writes are queued on
 * the disk executor while memory is updated on the calling thread.
 */
package evlaria.content.polling

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import evlaria.account.LoginStateProvider
import evlaria.connection.TaskResponseParser
import evlaria.connection.http.api.BreaksApi
import evlaria.connection.http.api.TasksApi
import evlaria.connection.http.callbacks.FetchFutureTasksCallback
import evlaria.connection.http.callbacks.HttpResponseCallback
import evlaria.connection.http.models.WrappedResponse
import evlaria.content.RunDataProvider
import evlaria.content.tasks.DelayedBatchTaskFetcher
import evlaria.content.tasks.TaskMemoryUpdater
import evlaria.customer.FetchTaskCallback
import evlaria.executors.CancellableSingleThreadExecutor
import evlaria.logging.BringgLog
import evlaria.models.Break
import evlaria.models.tasks.PendingTasksData
import evlaria.models.Task.Status
import evlaria.models.tasks.Task
import evlaria.providers.BreakProvider
import evlaria.providers.ConfigProvider
import evlaria.providers.PendingTaskRequestDataProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskProvider
import evlaria.storage.db.BreaksPersistentStorage
import evlaria.storage.db.TasksStorage
import evlaria.tasks.OpenTasksResult
import evlaria.tasks.TaskChangedListener
import evlaria.util.Executors
import evlaria.util.Utils
import evlaria.util.ext.replace
import org.json.JSONObject
import polling.reset.BreakResetTask
import polling.reset.BreakSaveRunnable
import polling.reset.TaskResetTask
import java.net.HttpURLConnection
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * Implements both fetcher interfaces over one shared DelayedBatchTaskFetcher. The instance itself
 * is handed to that fetcher and to the reset and save runnables queued on the disk executor, which
 * is why several dependencies are internal rather than private.
 */
internal class SdkTaskFetcher(
    internal val configProvider: ConfigProvider,
    private val taskProvider: TaskProvider,
    private val breaksProvider: BreakProvider,
    private val shiftStateProvider: ShiftStateProvider,
    private val pendingTaskRequestData: PendingTaskRequestDataProvider,
    private val pollingService: PollingService,
    internal val tasksApi: TasksApi,
    private val breaksApi: BreaksApi,
    private val runDataProvider: RunDataProvider,
    internal val tasksStorage: TasksStorage,
    @JvmField internal val breaksStorage: BreaksPersistentStorage,
    internal val taskMemoryUpdater: TaskMemoryUpdater,
    private val loginStateProvider : LoginStateProvider,
    internal val executors: Executors
) : TaskFetcher, BatchTaskFetcher {

    companion object {
        private const val TAG = "SdkTaskFetcher"
        /**
         * Upper bound, in milliseconds, on the retry delay scheduled by retrieveTasksIfAllowed.
         * With 40000 ms left the retry runs in 15000 ms; with 3000 ms left it runs in 3000 ms.
         */
        private const val STUCK_POLLING_RETRY_REQUEST_DELAY = 15000L
        /**
         * batchGetTasks switches to a full getOpenTasks when more than this many ids need
         * fetching. With 19 ids one batch request is sent; with 20 the whole open list is
         * requested instead.
         */
        private const val MAX_BATCH_GET_TASKS_SIZE = 19
        private const val USER_TASKS_JSON_KEY = "user_tasks"
        private const val PENDING_TASKS_DATA_JSON_KEY = "pending_tasks_data"
        /**
         * Compared exactly against the "message" field in isValidTaskContent; any other message
         * text does not mark the content invalid.
         */
        private const val TASK_RECORD_NOT_FOUND_MESSAGE = "record not found"
    }

    /**
     * Ids queued here are also treated as pending in updateLocalTasks, so a queued task keeps its
     * memory copy during a full poll.
     */
    private val delayedBatchFetcher = DelayedBatchTaskFetcher(this)
    private val responseParser = TaskResponseParser()
    /**
     * Starts at all zeros and is reset to zeros by clear. It is posted only from an open-tasks
     * response that carries pending data together with an empty or missing task list.
     */
    private val pendingTasksData: MutableLiveData<PendingTasksData> =
        MutableLiveData(PendingTasksData(0, 0, 0))

    /**
     * Told about every allowed task accepted from the server, both in processFetchedTask and in
     * updateLocalTasks.
     */
    internal var taskLoadedListener: OnTaskLoadedListener? = null

    init {
        // Whenever the memory updater reports changed tasks, their ids are postponed in the
        // delayed batch fetcher. Only ids are passed; the task objects are not kept.
        taskMemoryUpdater.onTaskChangedListener = object : TaskChangedListener {
            override fun onTasksChanged(tasks: Collection<Task>) {
                delayedBatchFetcher.postpone(tasks.map { it.id })
            }
        }
    }

    override fun getPendingTasksLiveData(): LiveData<PendingTasksData> {
        return pendingTasksData
    }

    /**
     * Has three outcomes. Without a login, all polling stops and the call is logged with a stack
     * trace. If polling is allowed, the open tasks are fetched now. If the last request has not
     * yet had time to get a server response, a retry is scheduled. When polling is not allowed but
     * enough time has passed, nothing is done.
     */
    override fun retrieveTasksIfAllowed() {
        if(!loginStateProvider.isLoggedIn){
            pollingService.stopAll()
            BringgLog.error(
                TAG,
                "ignoring retrieveTasks request before authentication, stack=${Utils.stackTraceToString(Throwable())}"
            )
        }
        else if(pollingService.allowedPolling(PollingRequestType.REQUEST_GET_OPEN_TASKS)){
            getOpenTasks()
        }else if(!pollingService.enoughTimePassedFromLastServerResponse(PollingRequestType.REQUEST_GET_OPEN_TASKS)){
            val timeLeft = pollingService.getTimeLeftForGetServerResponse(PollingRequestType.REQUEST_GET_OPEN_TASKS)
            if(timeLeft > 0){ //if there is still time left
                // Caps the wait at STUCK_POLLING_RETRY_REQUEST_DELAY, so a long remaining window
                // is retried every 15 seconds at most rather than once at its end.
                val delayTime = minOf(timeLeft, STUCK_POLLING_RETRY_REQUEST_DELAY)
                pollingService.scheduleDelayedRequest(PollingRequestType.REQUEST_GET_OPEN_TASKS, delayTime)
            }
        }
    }

    override fun getOpenTasks() {
        // The start is reported before the login check, so a call rejected for missing login still
        // registers as started before stopAll runs.
        pollingService.onNetworkRequestStarted(PollingRequestType.REQUEST_GET_OPEN_TASKS)
        if(!loginStateProvider.isLoggedIn){
            pollingService.stopAll()
            BringgLog.error(
                TAG,
                "ignoring getOpenTasks request before authentication, stack=${Utils.stackTraceToString(Throwable())}"
            )
            return
        }
        BringgLog.info(TAG, "getOpenTasks(): added to queue")
        tasksApi.getTasksByQueue(object : HttpResponseCallback{
            override fun onReceive(wrappedResponse: WrappedResponse) {
                // A throttled response counts as a failure and schedules one retry in 5000 ms.
                // Tasks are not parsed.
                if (wrappedResponse.throttled()) {
                    pollingService.onNetworkRequestFailed(PollingRequestType.REQUEST_GET_OPEN_TASKS)
                    pollingService.scheduleDelayedRequest(PollingRequestType.REQUEST_GET_OPEN_TASKS, TimeUnit.SECONDS.toMillis(5))
                } else if (wrappedResponse.success()) {
                    BringgLog.info(
                        TAG,
                        "got open tasks response, current taskIds=${taskProvider.taskCount}"
                    )
                    val jsonContent = wrappedResponse.getJsonContent()
                    val tasksResponse = jsonContent?.optJSONArray(USER_TASKS_JSON_KEY)
                    val tasks = responseParser.parseTasksResponse(tasksResponse)
                    val response = jsonContent?.optJSONObject(PENDING_TASKS_DATA_JSON_KEY)
                    val pendingTasksData =
                        responseParser.parsePendingTasksDataResponse(response)
                    // Pending counts are published only when the task list is null or empty. When
                    // tasks are present, the posted value stays as it was.
                    if (pendingTasksData != null) {
                        if (tasks.isNullOrEmpty()) {
                            this@SdkTaskFetcher.pendingTasksData.postValue(pendingTasksData)
                        }
                    }
                    // A null result from the parser (missing or unparsable user_tasks) is a failed
                    // request. If memory holds no tasks, a TaskResetTask is queued on the disk
                    // executor; otherwise the current tasks stay untouched.
                    if (tasks == null) {
                        BringgLog.error(
                            TAG,
                            "get open tasks response error - no tasks found in server response=${jsonContent}"
                        )
                        pollingService.onNetworkRequestFailed(PollingRequestType.REQUEST_GET_OPEN_TASKS)
                        if (taskProvider.taskCount == 0) {
                            executors.disk().execute(TaskResetTask(this@SdkTaskFetcher))
                        }
                    } else {
                        BringgLog.info(TAG, "get open tasks got ${tasks.size} tasks from remote, ids=${tasks.keys.map { it.id }}")
                        val configuration = configProvider.configuration
                        // Breaks are requested only when break support is enabled in the
                        // configuration. Otherwise, and when the request yields null, an empty
                        // list is passed on.
                        val remoteBreaks = if (configuration.breakConfig.enabled) {
                            breaksApi.breaks
                        } else {
                            null
                        }
                        val breaksResponse: List<Break>
                        if (remoteBreaks != null) {
                            breaksResponse = remoteBreaks
                            // The reset task is queued before any save runnable. Ended breaks are
                            // removed in place from remoteBreaks, which is the same list as
                            // breaksResponse, so they also drop out of what updateLocalTasks
                            // receives. Only breaks still running are saved.
                            executors.disk().execute(BreakResetTask(this@SdkTaskFetcher))
                            val iterator = remoteBreaks.iterator()
                            while (iterator.hasNext()) {
                                val breakItem = iterator.next()
                                if (breakItem.hasEnded) {
                                    iterator.remove()
                                } else {
                                    executors.disk()
                                        .execute(BreakSaveRunnable(this@SdkTaskFetcher, breakItem))
                                }
                            }
                        } else {
                            breaksResponse = emptyList()
                        }
                        // The open-tasks list is treated as complete, so removeMissingTasks is
                        // true and local tasks absent from it are removed from memory and disk.
                        updateLocalTasks(tasks, breaksResponse, true)
                        pollingService.onNetworkRequestSuccess(PollingRequestType.REQUEST_GET_OPEN_TASKS)
                    }
                } else {
                    BringgLog.error(
                        TAG,
                        "error executing, get open tasks request, response=${wrappedResponse}"
                    )
                    // A failure is reported only for a positive status code. A response with a
                    // status code of zero or less is logged but leaves the polling service without
                    // a failure report.
                    if (wrappedResponse.getStatusCode() > 0) {
                        pollingService.onNetworkRequestFailed(PollingRequestType.REQUEST_GET_OPEN_TASKS)
                    }
                }
            }
        })
    }

    override fun fetchTasks(taskIds: Collection<Long>) {
        delayedBatchFetcher.fetchTasksDelayed(taskIds)
    }

    /**
     * Works only while on shift; otherwise every queued id is cancelled. Ids with pending local
     * calls are left out of the request. If all requested ids are pending, the whole set is queued
     * again in the delayed fetcher. The remaining ids are removed from the queue before the
     * request, and a failed response queues them again.
     */
    override fun batchGetTasks(taskIds: Collection<Long>) {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(TAG, "ignoring batch get tasks - user is off shift")
            delayedBatchFetcher.cancelAll()
            return
        }
        val notPendingTaskIds = taskIds.filter { !pendingTaskRequestData.hasPendingCalls(it) }.toHashSet()
        if (notPendingTaskIds.isEmpty()) {
            delayedBatchFetcher.fetchTasksDelayed(taskIds)
            return
        }
        delayedBatchFetcher.cancel(notPendingTaskIds)
        if (notPendingTaskIds.size > MAX_BATCH_GET_TASKS_SIZE) {
            getOpenTasks()
        } else {
            BringgLog.info(TAG, "calling batch get tasks for\ntaskIds=$notPendingTaskIds (${notPendingTaskIds.size} tasks)\nrequestedIds=$taskIds (${taskIds.size} tasks)")
            tasksApi.batchGetTasks(notPendingTaskIds, object : HttpResponseCallback {
                override fun onReceive(wrappedResponse: WrappedResponse) {
                    val jsonObject = wrappedResponse.getJsonContent()
                    // A response counts as successful only if its JSON has "success" set to true.
                    // A missing or false flag takes the error branch, which requeues the ids.
                    if (jsonObject != null && jsonObject.optBoolean("success", false)) {
                        val tasksArray = jsonObject.optJSONArray("tasks")
                        if (tasksArray == null) {
                            BringgLog.error(TAG, "error in batch get tasks response no tasks array found in the response, responseContent=$jsonObject, taskIds=$taskIds")
                            delayedBatchFetcher.fetchTasksDelayed(notPendingTaskIds)
                        } else {
                            // Entries that are missing, non-numeric or not positive are skipped,
                            // because optLong falls back to -1. The valid ids are dropped from the
                            // queue and cancelled in memory before the returned tasks are applied.
                            val unassignedTasksArray = jsonObject.optJSONArray("unassigned_task_ids")
                            val unassignedTasks = HashSet<Long>()
                            if (unassignedTasksArray != null && unassignedTasksArray.length() > 0) {
                                for (i in 0 until unassignedTasksArray.length()) {
                                    val unassignedTaskId = unassignedTasksArray.optLong(i, -1L)
                                    if (unassignedTaskId > 0) {
                                        unassignedTasks.add(unassignedTaskId)
                                    }
                                }
                            }
                            if (unassignedTasks.isNotEmpty()) {
                                delayedBatchFetcher.cancel(unassignedTasks)
                                taskMemoryUpdater.onTasksCanceled(unassignedTasks)
                            }

                            val tasks = responseParser.parseTasksResponse(tasksArray)
                            if (tasks != null) {
                                BringgLog.info(TAG, "batch get tasks for taskIds=$notPendingTaskIds (${notPendingTaskIds.size} tasks) got ${tasks.size} tasks from remote")
                                // Breaks come from the current provider rather than the server.
                                // removeMissingTasks is false because the response covers only the
                                // requested subset of tasks.
                                updateLocalTasks(tasks,
                                        breaksProvider.breaks,
                                    false
                                )
                            }
                        }
                    } else {
                        BringgLog.error(TAG, "error in batch get tasks response, responseContent=$jsonObject, taskIds=$taskIds")
                        delayedBatchFetcher.fetchTasksDelayed(notPendingTaskIds)
                    }
                }
            })
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    override fun setOnTaskLoadedListener(onTaskLoadedListener: OnTaskLoadedListener?) {
        taskLoadedListener = onTaskLoadedListener
    }

    /**
     * Empties the delayed fetch queue and resets the pending counts to zero. Memory and disk tasks
     * are not touched here.
     */
    override fun clear() {
        delayedBatchFetcher.cancelAll()
        pendingTasksData.postValue(PendingTasksData(0, 0, 0))
    }

    /**
     * Reports failure code 1 for an unparsable response or a non-positive id, 2 for a task the
     * configuration disallows, and 3 for an HTTP error or invalid content. While the task has
     * pending local calls, the same request is issued again with the same callback, so the
     * callback fires once, after the calls clear. processFetchedTask runs before the allowed
     * check, so a disallowed task is cancelled in memory before code 2 is reported.
     */
    override fun fetchTask(taskId: Long, callback: FetchTaskCallback) {
        tasksApi.getTaskByQueue(taskId, object : HttpResponseCallback {
            override fun onReceive(wrappedResponse: WrappedResponse) {
                val jsonContent = wrappedResponse.getJsonContent()
                if (wrappedResponse.success() && isValidTaskContent(jsonContent)) {
                    val responseParse = TaskResponseParser.parseTaskResponse(jsonContent)
                    val minimalTask = responseParse?.first
                    if (responseParse == null || minimalTask == null || minimalTask.id <= 0) {
                        callback.onFetchTaskFailure(1)
                        return
                    }
                    if (pendingTaskRequestData.hasPendingCalls(taskId)) {
                        fetchTask(taskId, callback) //fetch again until no pending calls
                    } else {
                        processFetchedTask(responseParse)
                        if (!configProvider.configuration.isAllowed(minimalTask)) {
                            //not allowed task, cancelling and informing caller
                            delayedBatchFetcher.cancel(minimalTask.id)
                            callback.onFetchTaskFailure(2)
                        }
                        else{
                            callback.onFetchTaskSuccess(minimalTask)
                        }
                    }
                } else {
                    handleTaskError(wrappedResponse, taskId, jsonContent)
                    callback.onFetchTaskFailure(3)
                }
            }
        })
    }

    /**
     * Ids of zero or less are ignored. The fetch runs synchronously on the network executor. The
     * JSON is marked with is_broadcast set to true before parsing and storing. No caller is
     * notified; errors are only logged or, for a 404, cause the task to be removed.
     */
    override fun fetchBroadcastTask(taskId: Long) {
        if (taskId <= 0) {
            return
        }
        executors.network().execute(Runnable {
            val wrappedResponse = tasksApi.fetchTask(taskId)
            val jsonContent = wrappedResponse.getJsonContent()
            if (wrappedResponse.success() && isValidTaskContent(jsonContent)) {
                jsonContent?.put("is_broadcast", true)
                val responseParse = TaskResponseParser.parseTaskResponse(jsonContent)
                val task = responseParse?.first
                if (responseParse == null || task == null || task.id <= 0) {
                    BringgLog.error(TAG, "got invalid task response, taskId=${taskId}, responseContent=${jsonContent}")
                    return@Runnable
                }
                processFetchedTask(responseParse)
            } else {
                handleTaskError(wrappedResponse, taskId, jsonContent)
            }
        })
    }

    /**
     * Only queues the id in the delayed batch fetcher; the request happens later through
     * batchGetTasks.
     */
    override fun fetchTask(taskId: Long) {
        fetchTasks(listOf(taskId))
    }

    /**
     * The blocking future-tasks request runs on the network executor, and the callback is invoked
     * on that thread.
     */
    override fun getFutureTasks(callback: FetchFutureTasksCallback) {
        executors.network().execute {
            handleFutureTasksResponse(tasksApi.getFutureTasks(), callback)
        }
    }

    /**
     * Holds the last scheduled splayed poll so that a new call can cancel it; at most one stays
     * scheduled.
     */
    private var pollingFuture: ScheduledFuture<*>? = null
    private val cancellableExecutor = CancellableSingleThreadExecutor()

    /**
     * Delay is the initial delay plus a random value from zero up to, but not including, the
     * maximum delay. With 5 s and 30 s it lands between 5000 and 34999 ms. pollingMaxDelaySeconds
     * must be positive, since nextLong throws for a bound of zero. Any throwable from getOpenTasks
     * inside the scheduled task is caught and dropped.
     */
    override fun getOpenTasksSplayed() {
        val random = Random(System.currentTimeMillis())
        var timeOut = TimeUnit.SECONDS.toMillis(configProvider.configuration.pollingInitialDelaySeconds)
        timeOut += random.nextLong(
            TimeUnit.SECONDS.toMillis(
                configProvider.configuration.pollingMaxDelaySeconds
            )
        )
        BringgLog.info(TAG, "socket reconnected, getting tasks in ${timeOut} millis")
        cancellableExecutor.cancel(pollingFuture)
        pollingFuture = cancellableExecutor.schedule({
            try {
                getOpenTasks()
            } catch (thr: Throwable) {
            }
        }, timeOut, TimeUnit.MILLISECONDS)
    }

    /**
     * Checks are made in order: HTTP success, non-null JSON, a true "success" flag, the presence
     * of user_tasks, and whether it is an array. Each failure reports code 1 with its own reason,
     * and only a passing response is parsed into an OpenTasksResult.
     */
    internal fun handleFutureTasksResponse(wrappedResponse: WrappedResponse, callback: FetchFutureTasksCallback) {
        if (!wrappedResponse.success()) {
            callback.onFetchFutureTasksFailedError(1, wrappedResponse.getReason())
            return
        }
        val jsonContent = wrappedResponse.getJsonContent()
        if (jsonContent == null) {
            callback.onFetchFutureTasksFailedError(1, "json content is null")
        } else if (!jsonContent.optBoolean("success")) {
            callback.onFetchFutureTasksFailedError(1, "success: false")
        } else if (!jsonContent.has(USER_TASKS_JSON_KEY)) {
            callback.onFetchFutureTasksFailedError(1, "$USER_TASKS_JSON_KEY was not found in json")
        } else {
            val jsonArray = jsonContent.optJSONArray(USER_TASKS_JSON_KEY)
            if (jsonArray == null) {
                callback.onFetchFutureTasksFailedError(1, "$USER_TASKS_JSON_KEY is not a json array")
            } else {
                callback.onFetchFutureTasksSuccess(OpenTasksResult.parseTasksArray(jsonArray))
            }
        }
    }

    /**
     * Requires a non-null pair, because of the !!. A task with pending calls is queued again and
     * not applied. A group task (non-empty group leader id) is removed. A disallowed,
     * invalid-status or non-positive-id task is cancelled. Anything else is stored on disk
     * asynchronously, its run is synced, the listener is told, and memory gets an add or an update
     * depending on whether it already held the task.
     */
    private fun processFetchedTask(responseParse: Pair<Task, JSONObject?>?) {
        val newTask = responseParse!!.first
        val jsonContent = responseParse.second
        val taskId = newTask.id
        if (pendingTaskRequestData.hasPendingCalls(taskId)) {
            BringgLog.info(TAG, "Task $taskId has pending calls when task response arrived, jsonContent=$jsonContent")
            fetchTask(taskId) //fetch again until no pending calls
            return
        }
        if (jsonContent != null && !Task.isGroupLeaderIdEmpty(jsonContent)){
            //group task
            BringgLog.error(TAG, "fetched task is not allowed, task=$newTask")
            delayedBatchFetcher.cancel(taskId)
            taskMemoryUpdater.onTaskRemoved(taskId)//task is group task
            return
        }
        if (!configProvider.configuration.isAllowed(newTask) || newTask.status == Status.STATUS_INVALID || taskId <= 0) {
            //removed task or not allowed task or deleted task
            BringgLog.error(TAG, "fetched task is not allowed, task=$newTask")
            delayedBatchFetcher.cancel(taskId)
            taskMemoryUpdater.onTaskCanceled(taskId)//canceled task
            return
        }
        val contains = taskProvider.containsTask(taskId)
        // A task is flagged new only if it is absent from memory and its id is also absent from
        // the ids stored on disk, so a task reloaded after memory was cleared is not flagged.
        val isNewTask = !contains && !tasksStorage.getExistingTaskIds()
            .containsKey(taskId)
        if (isNewTask) {
            newTask.setIsNew(isNewTask)
        }
        executors.disk().execute {
            tasksStorage.addTask(newTask, responseParse.second)
        }
        runDataProvider.syncRuns(listOf(newTask.runId))
        val listener = taskLoadedListener
        if (configProvider.configuration.isAllowed(newTask)) {
            if (listener != null) {
                listener.onTaskFetchedFromRemote(newTask)
            }
        }
        // The memory check was taken before the disk write was queued, so it reflects the state
        // before this fetch.
        if (!contains) {
            BringgLog.info(TAG, "got new task id=$taskId, newTask=$newTask")
            taskMemoryUpdater.onTaskAdded(newTask)
        } else {
            val currentTasks = taskProvider.getTaskList()
            BringgLog.info(TAG, "Task $taskId updated, updatedTask=$newTask")
            val updatedTasks = currentTasks.replace(
                newTask
            ) { it.id == taskId }
            BringgLog.info(TAG, "current tasks=$currentTasks")
            BringgLog.info(TAG, "updated tasks=$updatedTasks")
            taskMemoryUpdater.onTaskUpdated(newTask)
        }
    }

    /**
     * Merges server tasks into local state. Each server task is either removed (disallowed),
     * dropped at once (group task), kept as its local copy (pending calls or queued), or accepted
     * and flagged new if unknown to both memory and disk. With removeMissingTasks, local tasks
     * absent from the response are also removed from memory and disk. Memory receives the accepted
     * and kept tasks first, followed by surviving memory-only tasks.
     */
    private fun updateLocalTasks(
        serverTasks: Map<Task, JSONObject?>,
        breaks: Collection<Break>,
        removeMissingTasks: Boolean
    ) {
        val startOfUpdateLocalTasks = System.currentTimeMillis()
        val serverTasksCount = serverTasks.size
        val newTaskRunIds = HashSet<Long>()
        val removedTaskIds = HashSet<Long>()
        val pendingTaskIds = HashSet<Long>()
        // LinkedHashMap keeps the server order, which then becomes the order of the list pushed to
        // memory.
        val validServerTasks: MutableMap<Long, Task> = LinkedHashMap(serverTasksCount)
        val validJsonSerTasks: MutableMap<Task, JSONObject?> =
            LinkedHashMap(serverTasksCount)
        // A snapshot of the ids on disk, taken once; it is used for new-task detection and for
        // deleting missing tasks.
        val existingTaskIds: Set<Long> = tasksStorage.getExistingTaskIds().keys //from disk
        val newTasks: MutableList<Task> = ArrayList(serverTasksCount)
        BringgLog.info(TAG, "got tasks from server, ids=${serverTasks.keys.map { it.id }}, pendingTaskIds=${delayedBatchFetcher.pendingTaskIds}")

        for (entry in serverTasks.entries) {
            val serverTask = entry.key
            val taskId = serverTask.id
            val localTask = taskProvider.getTaskById(taskId)
            if (!configProvider.configuration.isAllowed(serverTask)) {
                //canceled task
                BringgLog.info(TAG, "server task update is removing task=$serverTask")
                removedTaskIds.add(taskId)
            } else {
                // A null JSON counts as not a group task. Group tasks are cancelled and removed
                // from memory immediately, instead of through removedTaskIds.
                if(entry.value?.let { !Task.isGroupLeaderIdEmpty(it) } == true){
                    //not allowed task, cancelling - group task
                    BringgLog.error(TAG, "fetched task is not allowed, task=$serverTask")
                    delayedBatchFetcher.cancel(taskId)
                    taskMemoryUpdater.onTaskRemoved(taskId)//task is group task
                    continue
                }

                // A local task with a request still pending, or queued in the delayed batch
                // fetcher, keeps its in-memory copy so a stale server snapshot cannot overwrite a
                // change not yet acknowledged. Its id goes into pendingTaskIds, which keeps it out
                // of the bulk write below and triggers a refetch for it.
                if (localTask != null && (pendingTaskRequestData.hasPendingCalls(
                        taskId
                    ) || delayedBatchFetcher.pendingTaskIds.contains(taskId))
                ) {
                    BringgLog.info(TAG, "Task $taskId has pending calls, server task=$serverTask")
                    pendingTaskIds.add(taskId)
                    validServerTasks[taskId] = localTask
                } else {
                    validServerTasks[taskId] = serverTask
                    validJsonSerTasks[serverTask] = entry.value
                    newTaskRunIds.add(serverTask.runId)
                    val listener = taskLoadedListener
                    if (configProvider.configuration.isAllowed(serverTask)) {
                        if (listener != null) {
                            listener.onTaskFetchedFromRemote(serverTask)
                        }
                    }
                    if (localTask == null && !existingTaskIds.contains(taskId)) {
                        serverTask.setIsNew(true)
                        newTasks.add(serverTask)
                    }
                }
            }
            // Runs for every server task that has a local copy, including removed and pending
            // ones. Any difference in status or current waypoint is logged as a non-fatal event.
            if (localTask != null && (localTask.status != serverTask.status || localTask.currentWayPointId != serverTask.currentWayPointId)) {
                val message =
                    "task list update: task status changed, localTask=$localTask, updated=$serverTask"
                BringgLog.nonFatal("TaskEventHandler", message, Throwable(message))
            }
        }
        if (removeMissingTasks) {
            // Memory tasks with an id of zero or less are never removed here. They pass the later
            // loop as memory-only tasks and stay in the list.
            val validMemoryTasks = ArrayList(taskProvider.getTaskList()).filter { it.id > 0 }
            val uniqueInMemoryTasks = validMemoryTasks.filter { !validServerTasks.containsKey(it.id) && !pendingTaskIds.contains(it.id) }
            removedTaskIds.addAll(uniqueInMemoryTasks.map { it.id })
            // Ids on disk that are neither in the response nor pending are deleted asynchronously,
            // based on the snapshot taken before the loop.
            val uniqueInDbTasksIds = existingTaskIds.filter { !validServerTasks.containsKey(it) && !pendingTaskIds.contains(it) }
            if (uniqueInDbTasksIds.isNotEmpty()) {
                executors.disk().execute {
                    tasksStorage.removeTasks(uniqueInDbTasksIds)
                }
            }
        }
        if (newTaskRunIds.isNotEmpty()) {
            runDataProvider.syncRuns(newTaskRunIds)
        }
        // In a full poll where the server returns A and B and memory holds B and C, C is removed
        // and memory receives {A, B}. In a batch update returning A while memory holds B and C,
        // memory receives {A, B, C}.
        val updatedTasksSet = LinkedHashSet(validServerTasks.values)
        val currentTasksList = taskProvider.getTaskList()
        for (task in currentTasksList) {
            val memoryTask = task
            val taskId = task.id
            if (removedTaskIds.contains(taskId)) {
                BringgLog.info(TAG, "task removed, \nlocalTask=$memoryTask")
            } else {
                val serverTask = validServerTasks[taskId] //could be memory task with pending calls
                if (serverTask == null && !removedTaskIds.contains(taskId)) {
                    updatedTasksSet.add(memoryTask)
                } else if (memoryTask != serverTask) {
                    BringgLog.info(TAG, "existing task updated\nmemory=$memoryTask\nupdate=$serverTask")
                }
            }
        }
        // Removed ids are taken out of the delayed queue first, so they are not fetched again
        // after being cancelled in memory.
        if (removedTaskIds.isNotEmpty()) {
            delayedBatchFetcher.cancel(removedTaskIds)
            taskMemoryUpdater.onTasksCanceled(removedTaskIds)
        }
        // The server tasks are written to disk and the list pushed to memory. Tasks with pending
        // calls keep their local copy in memory, are left out of the disk write, and are refetched.
        executors.disk().execute {
            tasksStorage.addTasksWithTransaction(validJsonSerTasks)
        }
        taskMemoryUpdater.onTaskListUpdated(updatedTasksSet, breaks)
        // Pending ids go back into the delayed fetcher, so they are retried once their calls
        // clear.
        if (pendingTaskIds.isNotEmpty()) {
            fetchTasks(pendingTaskIds)
        }
        val totalTime = System.currentTimeMillis() - startOfUpdateLocalTasks
        BringgLog.info(TAG, "updating $serverTasksCount tasks locally took $totalTime millis, valid=${validServerTasks.size}, current=${taskProvider.getTaskIds()}, new=${newTasks.map { it.id }}, removed=$removedTaskIds, pending=$pendingTaskIds")
    }

    /**
     * A 404 response drops the task from the queue and removes it from memory. Any other error is
     * only logged, and the task stays as it is.
     */
    private fun handleTaskError(
        wrappedResponse: WrappedResponse,
        taskId: Long,
        jsonContent: JSONObject?
    ) {
        if (wrappedResponse.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            BringgLog.info(TAG, "http_error 404 when fetching taskId=$taskId")
            delayedBatchFetcher.cancel(taskId)
            taskMemoryUpdater.onTaskRemoved(taskId)
        } else {
            BringgLog.error(TAG, "error getting task from remote, taskId=$taskId, responseCode=${wrappedResponse.getResponseCode()} statusCode=${wrappedResponse.getStatusCode()}, responseContent=${jsonContent}")
        }
    }

    /**
     * Content is invalid when it is null or its message equals "record not found"; otherwise it is
     * valid if it has a "task" or an "id" key. For example, {"message":"record not found","id":5}
     * is invalid, while {"id":5} is valid.
     */
    private fun isValidTaskContent(jsonContent: JSONObject?): Boolean {
        if (jsonContent == null) {
            return false
        }
        val message = jsonContent.optString("message", "")
        if (TASK_RECORD_NOT_FOUND_MESSAGE == message) {
            return false
        }
        return if (jsonContent.has("task")) {
            true
        } else jsonContent.has("id")
    }

}
