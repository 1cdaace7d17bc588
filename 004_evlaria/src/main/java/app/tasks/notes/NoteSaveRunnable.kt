/*
 * Saves a note into the tasks storage of the given update actions when run. The note is keyed by
 * its own waypoint id.
 */
package app.tasks.notes

import evlaria.content.tasks.TaskUpdateActions
import evlaria.models.NoteData
import evlaria.models.tasks.Task

internal class NoteSaveRunnable(
        private val note: NoteData,
        private val taskActions: TaskUpdateActions,
        sdkTaskSBs: Collection<*>,
        task: Task?
) : Runnable {

    override fun run() {
        taskActions.tasksStorage.addNote(note.waypointId, note)
    }

}
