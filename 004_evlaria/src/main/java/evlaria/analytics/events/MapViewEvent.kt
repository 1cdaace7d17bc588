/*
 * Logs a manual interaction with the map view, stamped with the current time when the event is
 * constructed.
 */
package evlaria.analytics.events

import com.google.gson.JsonObject
import evlaria.analytics.TaskEvent
import evlaria.analytics.TaskEvent.Companion.Triggers
import evlaria.analytics.TaskEvent.Companion.Types
import evlaria.util.annotations.Mockable

/**
 * Both ids default to null, in which case toJson writes task_id as null and leaves out
 * way_point_id.
 */
@Mockable
open class MapViewEvent(
    action: Int,
    taskId: Long? = null,
    waypointId: Long? = null
) : TaskEvent(
    taskId,
    waypointId,
    Types.MAP_VIEW_TYPE,
    action,
    System.currentTimeMillis(),
    0,
    Triggers.MANUAL,
    JsonObject()
) {
    companion object {
        const val ACTION_DISPLAYED = 0
        const val ACTION_MARKER_CLICKED = 1
        const val ACTION_TASK_CARD_SWIPED = 2
        const val ACTION_NAVIGATE = 3
        const val ACTION_SHOW_TASK_DETAILS = 4
    }
}
