/*
 * Sends each filled-in form to the matching submitter. A form tied to a task action goes to a new
 * TaskFormSubmitter built for that call. A form for a driver action goes to a new
 * UserStateFormSubmitter. The shift status provider and user actions API are not kept as fields;
 * they only feed the single user state submitter created at construction.
 */
package evlaria.actions

import androidx.annotation.UiThread
import evlaria.SDKExecutors
import evlaria.account.CredentialsProvider
import evlaria.connection.http.api.UserActionsApi
import evlaria.connection.http.api.WaypointApi
import evlaria.models.configuration.DriverActionItem
import evlaria.providers.LocalUserProvider
import evlaria.providers.TaskProvider
import evlaria.shift.ShiftStatusProvider
import evlaria.tasks.NoteActionsExecutor
import evlaria.tasks.TaskChangedListener
import evlaria.util.annotations.Mockable

@Mockable
open class ActionSubmitter(
    private val credentialsProvider: CredentialsProvider,
    private val localUserProvider: LocalUserProvider,
    shiftStatusProvider: ShiftStatusProvider,
    private val taskProvider: TaskProvider,
    private val taskChangedListener: TaskChangedListener,
    private val waypointApi: WaypointApi,
    userActionsApi: UserActionsApi,
    private val noteActionsExecutor: NoteActionsExecutor,
    private val imageStorage: ImageStorage,
    private val sdkExecutors: SDKExecutors
) {

    /**
     * Created once and exposed publicly; every driver-action form submission is handed this same
     * instance.
     */
    val userStateActionSubmitter: UserStateActionSubmitter = UserStateActionSubmitter(
        userActionsApi,
        imageStorage,
        shiftStatusProvider,
        sdkExecutors
    )

    @UiThread
    fun submitForm(formData: FormData, actionData: ActionData) {
        // A new submitter is built for each call, holding this form's data alongside the shared
        // dependencies.
        TaskFormSubmitter(credentialsProvider,
            localUserProvider,
            taskProvider,
            taskChangedListener,
            waypointApi,
            noteActionsExecutor,
            formData,
            imageStorage,
            sdkExecutors
        ).submit(actionData)
    }

    @UiThread
    fun submitForm(formData: FormData, driverActionItem: DriverActionItem) {
        UserStateFormSubmitter(
            userStateActionSubmitter,
            formData,
            imageStorage,
            sdkExecutors
        ).submit(driverActionItem)
    }
}
