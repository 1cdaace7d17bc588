/*
 * Matches tasks with the captured task's id; onTaskChanged passes it to replace to locate the
 * stored copy.
 */
package evlaria.content.tasks

import evlaria.models.tasks.Task

internal class TaskIdPredicate(private val task: Task) : Function1<Task, Boolean> {
    override fun invoke(it: Task): Boolean {
        return it.id == task.id;
    }
}
