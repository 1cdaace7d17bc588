/*
 * Routes each task event of RemoteTaskEventHandler to one of two handlers built once in the
 * constructor: the full TaskEventHandler, which gets all fourteen dependencies, or the
 * LeanTaskUpdateEventHandler, which gets only five of them. A volatile flag chooses the handler on
 * every call, so flipping it through setLeanUpdatesEnabled affects the next event without
 * rebuilding anything. Both handlers live as long as this object, so any state they keep survives
 * a switch between them.
 */
package evlaria.connection.realtime

import evlaria.connection.http.api.ApiManager
import evlaria.connection.realtime.api.LeanTaskUpdateEventHandler
import evlaria.connection.realtime.api.RemoteTaskEventHandler
import evlaria.connection.realtime.api.TaskEventHandler
import evlaria.connection.realtime.api.TaskEventHandlerProviders
import evlaria.content.ResultCallback
import evlaria.content.inventory.InventoryUpdateExecutor
import evlaria.driver.model.result.MassTaskRemoveResult
import evlaria.driver.model.result.TaskRemoveResult
import evlaria.location.geofence.TaskGeofenceGenerator
import evlaria.models.CancellationReason
import evlaria.notifications.RemoteTaskEventsCallback
import evlaria.providers.ConfigProvider
import evlaria.providers.GeofenceRegistrationProvider
import evlaria.providers.LocalUserProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskFetcherProvider
import evlaria.providers.TaskProvider
import evlaria.storage.content.SdkDbStorage
import evlaria.tasks.TaskMemoryStorage
import evlaria.util.Executors
import org.json.JSONObject

/**
 * Hands the realtime task events to the task event handler that applies the event's task data,
 * or, while lean task updates are on, to the lean handler that refetches the task instead.
 */
open class RealtimeTaskEventListener(
        configProvider: ConfigProvider,
        shiftStateProvider: ShiftStateProvider,
        taskProvider: TaskProvider,
        taskMemoryStorage: TaskMemoryStorage,
        sdkDbStorage: SdkDbStorage,
        taskEventsCallback: RemoteTaskEventsCallback,
        localUserProvider: LocalUserProvider,
        taskFetcherProvider: TaskFetcherProvider,
        taskGeofenceGenerator: TaskGeofenceGenerator,
        geofenceRegistrationProvider: GeofenceRegistrationProvider,
        apiManager: ApiManager,
        taskEventHandlerProviders: TaskEventHandlerProviders,
        inventoryUpdateExecutor: InventoryUpdateExecutor,
        executors: Executors
) : RemoteTaskEventHandler {
    /**
     * The argument order differs from this class's constructor (taskProvider before
     * shiftStateProvider, executors before the handler providers), so any edit here must follow
     * TaskEventHandler's own parameter order.
     */
    private val fullHandler = TaskEventHandler(configProvider, taskProvider, shiftStateProvider, taskMemoryStorage,
            sdkDbStorage, taskEventsCallback, localUserProvider, taskFetcherProvider, taskGeofenceGenerator,
            geofenceRegistrationProvider, apiManager, executors, taskEventHandlerProviders, inventoryUpdateExecutor)
    private val leanHandler = LeanTaskUpdateEventHandler(taskProvider, taskMemoryStorage, taskEventsCallback,
            localUserProvider, taskFetcherProvider)

    /**
     * Volatile so that a change made on one thread is seen by event calls on another; the default
     * false sends events to the full handler until lean updates are switched on.
     */
    @Volatile
    private var leanUpdatesEnabled = false

    /**
     * Read again at each event, so one call goes wholly to one handler, but a switch between two
     * events can send consecutive events for the same task to different handlers.
     */
    private val handler: RemoteTaskEventHandler
        get() = if (leanUpdatesEnabled) leanHandler else fullHandler

    fun setLeanUpdatesEnabled(enabled: Boolean) {
        leanUpdatesEnabled = enabled
    }

    /**
     * Single and mass removal are separate overloads with different result types; both follow the
     * current flag like every other event.
     */
    override fun onTaskRemovedEvent(taskId: Long, cancellationReason: CancellationReason?,
                                    callback: ResultCallback<TaskRemoveResult>) =
            handler.onTaskRemovedEvent(taskId, cancellationReason, callback)

    override fun onTaskRemovedEvent(taskIds: LongArray, cancellationReason: CancellationReason?,
                                    callback: ResultCallback<MassTaskRemoveResult>) =
            handler.onTaskRemovedEvent(taskIds, cancellationReason, callback)

    override fun onTaskUpdated(updatedTask: JSONObject) = handler.onTaskUpdated(updatedTask)

    override fun onNewTask(task: JSONObject) = handler.onNewTask(task)

    override fun onNewTaskToGrab(task: JSONObject) = handler.onNewTaskToGrab(task)

    override fun onNewBroadcastedTask(task: JSONObject) = handler.onNewBroadcastedTask(task)

    override fun onNewNote(taskId: Long, wayPointId: Long, noteId: Long, authorUserId: Long) =
            handler.onNewNote(taskId, wayPointId, noteId, authorUserId)

    override fun onRefreshTaskRequest(taskId: Long) = handler.onRefreshTaskRequest(taskId)
}
