package evlaria.content.polling

import evlaria.models.tasks.Task

/**
 * Matches a task by its id.
 */
internal class SdkTaskIdPredicate(private val taskId: Long) : (Task) -> Boolean {

    /**
     * Matches on id alone; other fields of the task are ignored.
     */
    override fun invoke(task: Task): Boolean {
        return task.id == taskId
    }
}
