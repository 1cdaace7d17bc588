/*
 * Exposes the SDK client's waypoint, note and task action objects through a
 * TaskEventHandlerProviders instance; the geofence hook is left empty.
 */
package evlaria.connection.realtime.api

import evlaria.BringgSDKClient
import evlaria.TaskActions
import evlaria.tasks.NoteActions
import evlaria.tasks.WaypointActions

class TaskEventHandlerListenerGenerator(
    private val bringgSdk: BringgSDKClient
) {

    /**
     * Each call builds a new object, and its getters read the client's properties on every call
     * rather than once at creation.
     */
    fun generate() = object : TaskEventHandlerProviders {
        override fun getWayPointActions(): WaypointActions {
            return bringgSdk.waypointActions
        }

        override fun noteActions(): NoteActions = bringgSdk.waypointNoteActions

        override fun getTaskActions(): TaskActions {
            return bringgSdk.taskActions
        }

        override fun addFutureGeofences(addExisting: Boolean) {
            // Intentionally does nothing
        }
    }

}
