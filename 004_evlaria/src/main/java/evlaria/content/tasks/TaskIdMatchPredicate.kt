package evlaria.content.tasks

import evlaria.models.tasks.Task

/**
 * Predicate for finding tasks by their ID.
 *
 * @param baseTaskId - id of a Task we should find
 */
internal class TaskIdMatchPredicate(private val baseTaskId: Long) : (Task) -> Boolean {

    /**
     * Compares ids only, so two tasks with the same id match.
     */
    override fun invoke(task: Task): Boolean {
        return baseTaskId == task.id
    }

}
