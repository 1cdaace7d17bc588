package evlaria.customer

import androidx.lifecycle.LiveData
import evlaria.models.TaskState

/**
 * Adds an observable active task state to the customer actions.
 */
interface ActiveCustomerActionsAndEventListener : ActiveCustomerActions {


    /**
     * listening current task state changes
     */
    fun activeTask(): LiveData<TaskState>

}
