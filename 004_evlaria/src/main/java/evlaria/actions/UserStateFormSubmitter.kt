/*
 * Handles a form for a user-state action by forwarding each FormSubmitter hook to
 * UserStateActionsSubmitter, along with the action item's id and rule. One random form UUID, fixed
 * per instance, ties the values and images together. submit(actionItem) must run first, because
 * the values and image hooks dereference the stored item with !!.
 */
package evlaria.actions

import android.graphics.Bitmap

import evlaria.SDKExecutors
import evlaria.content.ResultCallback
import evlaria.driver.model.result.NoteResult
import evlaria.models.QuestionResult
import evlaria.models.configuration.DriverActionItem
import evlaria.models.configuration.forms.FormField
import evlaria.models.enums.ImageType

import java.util.ArrayList
import java.util.UUID

internal class UserStateFormSubmitter(
        private val submitter: UserStateActionsSubmitter,
        formData: FormData,
        imageStorage: ImageStorage,
        sdkExecutors: SDKExecutors

) : FormSubmitter(formData, imageStorage, sdkExecutors) {

    /**
     * The UUID is created once per instance, so repeated submissions through the same instance
     * share it.
     */
    private val formUuid = UUID.randomUUID().toString()
    private var actionItem: DriverActionItem? = null

    fun submit(actionItem: DriverActionItem) {
        this.actionItem = actionItem
        submit()
    }

    override fun submitValues(values: Map<String?, Any>) {
        val rule = actionItem!!.getRule()
        val branchId = actionItem!!.id
        submitter.submitFormValues(values, formUuid, branchId, rule)
    }

    /**
     * The path, note and callback arguments are not passed on, and null is sent in the fifth
     * position.
     */
    override fun submitImage(bitmap: Bitmap, imageType: ImageType, path: String?, formField: FormField, note: String?, callback: ResultCallback<NoteResult>) {
        submitter.submitImage(actionItem!!.id, formUuid, imageType, bitmap, null, formField, actionItem!!.getRule())
    }

    override fun submitDoneQuestions(questionResults: ArrayList<QuestionResult>) {
        val actionItem = this.actionItem
        // Empty results or a missing action item skip the call without any log or error.
        if (questionResults.isNotEmpty() && actionItem != null) {
            submitter.submitQuestionResults(questionResults, actionItem.getRule())
        }
    }

}
