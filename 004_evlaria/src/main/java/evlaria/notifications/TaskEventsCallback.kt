/*
 * Receives task additions and updates as Task models, and removals by id alone.
 */
package evlaria.notifications

import evlaria.models.tasks.Task

interface TaskEventsCallback {
    fun onTaskAdded(task: Task)
    fun onTaskUpdated(task: Task)
    fun onTaskRemoved(taskId: Long)
}
