/*
 * Routes each of the four overridden waypoint calls either to a full WaypointEventHandler or to a
 * LeanWaypointUpdateEventHandler, both built once in the constructor. The handler is chosen per
 * call from a volatile flag that setLeanUpdatesEnabled flips.
 */
package evlaria.connection.realtime

import evlaria.connection.realtime.api.LeanWaypointUpdateEventHandler
import evlaria.connection.realtime.api.RemoteWaypointEventHandler
import evlaria.connection.realtime.api.WaypointEventHandler
import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.location.activityDetection.UserProvider
import evlaria.notifications.RemoteTaskEventsCallback
import evlaria.providers.ConfigProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskFetcherProvider
import evlaria.providers.TaskProvider
import org.json.JSONObject

/**
 * Hands the realtime waypoint events to the waypoint event handler, or, while lean task updates
 * are on, to the lean handler that refetches the waypoint's task instead.
 */
open class RealtimeWaypointEventListener(
        shiftStateProvider: ShiftStateProvider,
        configProvider: ConfigProvider,
        userProvider: UserProvider,
        taskProvider: TaskProvider,
        taskFetcherProvider: TaskFetcherProvider,
        asyncDBAccessor: AsyncDBAccessor,
        taskEventsCallback: RemoteTaskEventsCallback
) : RemoteWaypointEventHandler {
    private val fullHandler = WaypointEventHandler(shiftStateProvider, configProvider, userProvider, taskProvider,
            taskFetcherProvider, asyncDBAccessor, taskEventsCallback)
    /**
     * The lean handler gets only the shift state, task provider and task fetcher, without the
     * config, user, database access or event callback that the full handler receives.
     */
    private val leanHandler = LeanWaypointUpdateEventHandler(shiftStateProvider, taskProvider, taskFetcherProvider)

    @Volatile
    private var leanUpdatesEnabled = false

    /**
     * Evaluated on every call; because the flag starts false, events go to the full handler until
     * lean updates are enabled.
     */
    private val handler: RemoteWaypointEventHandler
        get() = if (leanUpdatesEnabled) leanHandler else fullHandler

    fun setLeanUpdatesEnabled(enabled: Boolean) {
        leanUpdatesEnabled = enabled
    }

    override fun onWaypointAdded(args: JSONObject) = handler.onWaypointAdded(args)

    override fun addWayPoint(taskId: Long, waypointId: Long) = handler.addWayPoint(taskId, waypointId)

    override fun onWayPointUpdated(args: JSONObject) = handler.onWayPointUpdated(args)

    override fun onWayPointViewed(taskId: Long, waypointId: Long) = handler.onWayPointViewed(taskId, waypointId)
}
