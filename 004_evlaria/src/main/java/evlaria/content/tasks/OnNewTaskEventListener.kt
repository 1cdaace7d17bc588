/*
 * Declares a single-method callback for a newly added task.
 */
package evlaria.content.tasks

import evlaria.models.tasks.Task

fun interface OnNewTaskEventListener {

    fun onTaskAdded(task: Task)
}
