/*
 * Dispatches each real-time event to the component that owns it. Task events go to the task
 * listener and waypoint events to the waypoint listener. Runs, admin messages, configuration and
 * breaks go to their own handlers. Removal events receive a ResultCallback that only logs the
 * outcome, so callers get nothing back. The health checker is a mutable property assigned after
 * construction, and the lean-updates switch is pushed to both listeners.
 */
package evlaria.connection.realtime.api

import evlaria.configuration.RemoteConfigurationUpdater
import evlaria.connection.realtime.RealtimeTaskEventListener
import evlaria.connection.realtime.RealtimeWaypointEventListener
import evlaria.content.ResultCallback
import evlaria.content.announcements.AdminMessageStorage
import evlaria.content.breaks.BreakRemoteEventHandler
import evlaria.content.runs.RunsUpdatesHandler
import evlaria.controllers.diagnostics.ApiHealthChecker
import evlaria.driver.model.result.MassTaskRemoveResult
import evlaria.driver.model.result.TaskRemoveResult
import evlaria.logging.BringgLog
import evlaria.models.CancellationReason
import evlaria.models.runs.Run
import org.json.JSONObject
import java.util.Arrays

/**
 * Default implementation for real-time event handler. Responsible for forwarding events to the various
 * managers and responsible for handling various events.
 */
class RealTimeEventCallbackSdkImpl(
        val runsUpdatesHandler: RunsUpdatesHandler,
        val taskEventHandler: RealtimeTaskEventListener,
        val waypointEventHandler: RealtimeWaypointEventListener,
        val adminMessageStorage: AdminMessageStorage,
        val configurationUpdater: RemoteConfigurationUpdater,
        val breakEventHandler: BreakRemoteEventHandler
) : RealTimeEventCallbackSdk {

    override fun onNewTask(args: JSONObject) {
        taskEventHandler.onNewTask(args)
    }

    override fun onNewTaskToGrab(args: JSONObject) {
        taskEventHandler.onNewTaskToGrab(args)
    }

    override fun onNewBroadcastedTask(args: JSONObject) {
        taskEventHandler.onNewBroadcastedTask(args)
    }

    override fun onRunUpdate(args: JSONObject) {
        // The raw JSON is wrapped in a Run before it is handed to the runs handler.
        runsUpdatesHandler.handleRunUpdate(Run(args))
    }

    override fun onTaskUpdate(args: JSONObject) {
        taskEventHandler.onTaskUpdated(args)
    }

    override fun onMassRemoveTasks(taskIds: LongArray, cancellationReason: CancellationReason?) {
        // The callback captures taskIds. Arrays.toString is needed because a LongArray's own
        // toString does not list its elements.
        taskEventHandler.onTaskRemovedEvent(taskIds, cancellationReason,
                object : ResultCallback<MassTaskRemoveResult> {
                    override fun onResult(result: MassTaskRemoveResult) {
                        val ids: String = Arrays.toString(taskIds)
                        BringgLog.info(logTag, "handled mass remove result for ids=" + ids
                                + ", result=" + result)
                    }
                })
    }

    override fun onTestEvent() {
        // This does nothing while apiHealthChecker has not been assigned, so test events arriving
        // earlier are dropped.
        apiHealthChecker?.onTestEvent()
    }

    override fun onConfigUpdated() {
        configurationUpdater.updateAppConfigurationFromRemote()
    }

    override fun onWayPointAdded(args: JSONObject) {
        waypointEventHandler.onWaypointAdded(args)
    }

    override fun onRefreshTaskRequest(taskId: Long) {
        taskEventHandler.onRefreshTaskRequest(taskId)
    }

    override fun onWayPointUpdated(args: JSONObject) {
        waypointEventHandler.onWayPointUpdated(args)
    }

    override fun onWayPointViewed(taskId: Long, waypointId: Long) {
        waypointEventHandler.onWayPointViewed(taskId, waypointId)
    }

    override fun onNewNote(
            taskId: Long,
            wayPointId: Long, noteId: Long, authorUserId: Long
    ) {
        taskEventHandler.onNewNote(taskId, wayPointId, noteId, authorUserId)
    }

    override fun onNewMessage(messageId: Long, author: String,
                              message: String, time: Long) {
        adminMessageStorage.onNewMessage(messageId, author, message, time)
    }

    override fun onBreakUpdated(args: JSONObject) {
        breakEventHandler.handleBreakUpdateEvent(args)
    }

    /**
     * The same flag is applied to the task listener and then the waypoint listener, so both switch
     * modes together.
     */
    override fun setUseLeanTaskUpdates(useLeanTaskUpdates: Boolean) {
        BringgLog.info(
                logTag, "using lean task update "
                + "configuration=" + useLeanTaskUpdates
        )
        taskEventHandler.setLeanUpdatesEnabled(useLeanTaskUpdates)
        waypointEventHandler.setLeanUpdatesEnabled(useLeanTaskUpdates)
    }

    override fun onTaskRemoved(taskId: Long) {
        // Single removals always forward a null cancellation reason, unlike mass removal, which
        // passes the event's reason through.
        taskEventHandler.onTaskRemovedEvent(taskId, null,
                object : ResultCallback<TaskRemoveResult> {
                    override fun onResult(result: TaskRemoveResult) {
                        BringgLog.info(logTag, "handled task remove realtime event, result=" + result)
                    }
                })
    }

    val logTag: String = "RealTimeEvent"

    /**
     * Optional and settable after construction; it is read only by onTestEvent.
     */
    var apiHealthChecker: ApiHealthChecker? = null
}
