/*
 * Callback that receives a task whose inventory has changed.
 */
package evlaria.content.inventory

import evlaria.models.tasks.Task

interface TaskInventoryChangedListener {

    fun onInventoryChanged(task: Task)
}
