package evlaria.content.tasks

import evlaria.models.tasks.Task

/**
 * Predicate for finding tasks by their ID.
 *
 * @param baseTaskId - id of a Task we should find
 */
internal class TaskIdLookupPredicate(private val baseTaskId: Long) : (Task) -> Boolean {

    /**
     * Only the id is compared, so copies of a task with changed fields still match.
     */
    override fun invoke(task: Task): Boolean {
        return baseTaskId == task.id
    }
}
