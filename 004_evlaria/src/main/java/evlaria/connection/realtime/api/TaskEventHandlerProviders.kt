/*
 * Lists the action sources and the geofence hook that task event handling obtains from one
 * provider.
 */
package evlaria.connection.realtime.api

import evlaria.TaskActions
import evlaria.tasks.NoteActions
import evlaria.tasks.WaypointActions

interface TaskEventHandlerProviders {

    fun getWayPointActions(): WaypointActions
    fun noteActions(): NoteActions
    fun getTaskActions(): TaskActions

    fun addFutureGeofences(addExisting: Boolean)

}
