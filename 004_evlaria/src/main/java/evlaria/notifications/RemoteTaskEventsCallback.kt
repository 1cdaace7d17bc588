/*
 * Implementers must handle every event except mass removal, which alone has a default body.
 */
package evlaria.notifications

import evlaria.models.CancellationReason
import evlaria.models.NoteData
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint

/**
 * Receives task and waypoint changes that come from the remote side.
 */
interface RemoteTaskEventsCallback {
    fun onTaskAdded(task: Task)
    fun onTaskUpdated(task: Task)
    fun onTaskAccepted(task: Task)
    fun onTaskRemoved(taskId: Long)
    fun onTasksRemoved(taskIds: Collection<Long>)
    fun onTaskCanceled(taskId: Long)
    fun onTaskPostponed(taskId: Long)
    fun onWaypointAdded(task: Task, waypoint: Waypoint)
    fun onWaypointUpdate(task: Task, waypoint: Waypoint)
    fun onWaypointViewed(task: Task, waypoint: Waypoint)
    fun onNewTaskNote(task: Task, noteData: NoteData)
    /**
     * The default ignores the event, so implementers that don't override it drop mass removals;
     * the reason may be null.
     */
    fun onMassRemoveEventFromRemote(tasks: List<Task>, cancellationReason: CancellationReason?) {}
}
