/*
 * Forwards each active task to the client; a null state, or a state without a task, is skipped.
 */
package evlaria

import androidx.lifecycle.Observer
import evlaria.customer.ActiveCustomerClient
import evlaria.models.TaskState

class ActiveTaskObserver(private val client: ActiveCustomerClient) : Observer<TaskState> {

    override fun onChanged(state: TaskState?) {
        state?.task?.apply {
            client.onActiveTaskUpdate(this)
        }
    }

}
