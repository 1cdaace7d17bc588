/*
 * Orders tasks by delegating to TaskComparator.compareByPriority; getHighestPriorityTask takes the
 * first result.
 */
package evlaria.content

import evlaria.models.tasks.Task
import evlaria.models.tasks.TaskComparator

import java.util.Comparator

object HighestPriorityTaskComparator : Comparator<Task> {
	override fun compare(o1: Task, o2: Task): Int {
		return TaskComparator.compareByPriority(o1, o2)
	}
}
