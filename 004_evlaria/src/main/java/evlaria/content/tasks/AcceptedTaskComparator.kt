/*
 * Orders tasks for getAcceptedTasks by delegating to TaskComparator.compareByPriority, throwing on
 * a null argument; callers share one instance.
 */
package evlaria.content.tasks

import evlaria.models.tasks.Task
import evlaria.models.tasks.TaskComparator

internal class AcceptedTaskComparator: Comparator<Task> {
    override fun compare(task1: Task?, task2: Task?): Int {
        return TaskComparator.compareByPriority(task1!!, task2!!)
    }

    companion object {
        val instance = AcceptedTaskComparator()
    }
}
