/*
 * Declares a callback that receives the changed tasks as a map.
 */
package evlaria.content.tasks

import evlaria.models.tasks.Task

interface TaskListChangedListener {

    fun onTaskListChanged(taskMap: Map<Long, Task>)
}
