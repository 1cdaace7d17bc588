/*
 * Passes the task map from each tasks-and-breaks update to the implementor, leaving the breaks
 * out.
 */
package evlaria

import androidx.lifecycle.Observer
import evlaria.customer.CustomerAsDriverImplementor
import evlaria.models.TasksAndBreaks

class TasksObserver(private val implementor: CustomerAsDriverImplementor) : Observer<TasksAndBreaks> {

    override fun onChanged(breaks: TasksAndBreaks?) {
        // Assumes every emitted value is non-null; a null value makes the !! throw.
        implementor.onTasksChanged(breaks!!.taskMap)
    }


}
