/*
 * Orders tasks for the accepted list by delegating entirely to TaskComparator.compareByPriority.
 */
package evlaria.content

import evlaria.models.tasks.Task
import evlaria.models.tasks.TaskComparator

import java.util.Comparator

object AcceptedTaskComparator : Comparator<Task> {
	override fun compare(o1: Task, o2: Task): Int {
		return TaskComparator.compareByPriority(o1, o2)
	}
}
