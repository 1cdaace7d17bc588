/*
 * Receives either the created Task or a failure message, which may be null.
 */
package evlaria.tasks

import evlaria.models.Task

interface CreateTaskCallback {
    fun onTaskCreated(task: Task)
    fun onTaskCreationFailed(message: String?)
}
