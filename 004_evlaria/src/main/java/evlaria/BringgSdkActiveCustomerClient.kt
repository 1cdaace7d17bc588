/*
 * Defines what an active customer client exposes: its actions, a task serializer, and live login,
 * connectivity, active task and location streams.
 */
package evlaria

import android.location.Location

import androidx.lifecycle.LiveData

import evlaria.content.TaskSerializer
import evlaria.customer.ActiveCustomerActions
import evlaria.models.TaskState

interface BringgSdkActiveCustomerClient {
  fun getActiveCustomerActions(): ActiveCustomerActions
  fun isLoggedIn(): LiveData<Boolean>
  fun isOnline(): LiveData<Boolean>
  fun activeTask(): LiveData<TaskState>
  fun currentLocation(): LiveData<Location>
  fun getTaskSerializer(): TaskSerializer
}
