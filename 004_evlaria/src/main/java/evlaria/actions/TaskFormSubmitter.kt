/*
 * Submits a driver form for one waypoint of a task through the FormSubmitter base, which calls
 * back into the overridden hooks once submit() runs. submit(actionData) first stores the action
 * data, then checks four things in order: the task exists, the waypoint exists, the task is
 * assigned, and the action rule allows it. The first failing check posts its error to
 * formData.callback on the main thread and stops. Form values are saved as a local note and then
 * uploaded through waypointApi. A valid server reply is saved as a note, the local note is
 * removed, and taskChangedListener is notified after each successful store change.
 */
package evlaria.actions

import android.graphics.Bitmap

import evlaria.SDKExecutors
import evlaria.account.CredentialsProvider
import evlaria.connection.http.api.WaypointApi
import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.connection.http.utils.JsonSerializer
import evlaria.content.ResultCallback
import evlaria.driver.model.result.NoteResult
import evlaria.logging.BringgLog
import evlaria.models.NoteData
import evlaria.models.QuestionResult
import evlaria.models.builder.NoteBuilder
import evlaria.models.configuration.forms.FormField
import evlaria.models.enums.ImageType
import evlaria.models.enums.NoteType
import evlaria.providers.LocalUserProvider
import evlaria.providers.TaskProvider
import evlaria.tasks.NoteActionsExecutor
import evlaria.tasks.TaskChangedListener

import java.util.ArrayList

import org.json.JSONObject

internal class TaskFormSubmitter(
        private val credentialsProvider: CredentialsProvider,
        private val localUserProvider: LocalUserProvider,
        private val taskProvider: TaskProvider,
        private val taskChangedListener: TaskChangedListener,
        private val waypointApi: WaypointApi,
        private val noteActionsExecutor: NoteActionsExecutor,
        private val formData: FormData,
        imageStorage: ImageStorage,
        private val sdkExecutors: SDKExecutors,
) : FormSubmitter(formData, imageStorage, sdkExecutors) {

    /**
     * Set at the start of submit(actionData), before any check. The hooks dereference it with !!,
     * so they throw if they run before submit(actionData).
     */
    private var actionData: ActionData? = null

    fun submit(actionData: ActionData) {
        this.actionData = actionData
        val task = taskProvider.getTaskById(actionData.taskId)
        if (task == null) {
            BringgLog.error(LOG_TAG, "can't submit form - task not found, actionData=$actionData")
            // The error is posted to the main-thread executor so formData.callback runs there, and
            // the early return means the base submit() never runs.
            sdkExecutors.mainThread().execute { formData.callback.onError(FormSubmitterCallback.Error.TASK_NOT_FOUND) }
            return
        }
        val wayPoint = task.getWayPointById(actionData.wayPointId)
        if (wayPoint == null) {
            BringgLog.error(LOG_TAG, "can't submit form - waypoint not found, actionData=$actionData")
            sdkExecutors.mainThread().execute { formData.callback.onError(FormSubmitterCallback.Error.WAYPOINT_NOT_FOUND) }
            return
        }
        // An existing but unassigned task fails here with INVALID_TASK_STATE. It never reaches the
        // rule check, which reports WAYPOINT_NOT_ARRIVED.
        if (!task.isAssigned()) {
            BringgLog.error(LOG_TAG, "can't submit form - action not allowed for task state=${task.status}, waypointState=${wayPoint.state} actionData=$actionData")
            sdkExecutors.mainThread().execute { formData.callback.onError(FormSubmitterCallback.Error.INVALID_TASK_STATE) }
            return
        }
        if (!NoteActionsExecutor.isAllowed(actionData.actionItem.rule, task, wayPoint)) {
            BringgLog.error(LOG_TAG, "can't submit form - action not allowed for task state=${task.status}, waypointState=${wayPoint.state} actionData=$actionData")
            sdkExecutors.mainThread().execute { formData.callback.onError(FormSubmitterCallback.Error.WAYPOINT_NOT_ARRIVED) }
            return
        }

        // The form UUID is generated only after every check has passed, just before the base
        // submit() drives the hooks.
        actionData.generateFormUUID()
        submit()
    }

    override fun submitImage(bitmap: Bitmap, imageType: ImageType, path: String?, formField: FormField, note: String?, callback: ResultCallback<NoteResult>) {
        // A null or empty note keeps whatever note the shared actionData already holds. A
        // non-empty one overwrites it, and it then travels with that actionData to every later
        // image.
        if (!note.isNullOrEmpty()) {
            this.actionData!!.note = note
        }
        // With no current user the name falls back to an empty string. The callback is handed
        // straight to the executor.
        noteActionsExecutor.submitImage(this.actionData!!, imageType, bitmap, localUserProvider.currentUser?.name.orEmpty(), path, formField.key, callback)
    }

    override fun submitValues(values: Map<String?, Any>) {
        val actionData = this.actionData!!
        val taskId = actionData.taskId
        val task = taskProvider.getTaskById(taskId)
        // If the task has disappeared since submit(actionData), nothing is saved or uploaded, and
        // nothing is logged or reported.
        if (task != null) {
            val wayPointId = actionData.wayPointId
            val noteId = task.generateNoteId(wayPointId)
            // The values are serialized to a JSON string once. That string becomes the local note
            // body and is parsed back into a JSONObject for the upload, so both carry the same
            // content.
            val formValues = JsonSerializer.fromMap(values).toString()
            // With no current user the note gets user id 0L and a null name.
            val localNote = NoteData(
                    noteId,
                    NoteType.FORM,
                    actionData,
                    localUserProvider.currentUser?.id ?: 0L,
                    formValues,
                    localUserProvider.currentUser?.name
            )
            // The form is first stored as a local note, then uploaded; the server's note replaces the local one
            noteActionsExecutor.saveNote(localNote, taskId, object : ResultCallback<NoteResult> {
                override fun onResult(result: NoteResult) {
                    if (result.success) {
                        // Listeners hear about the local note before the upload starts.
                        taskChangedListener.onTaskChanged(task)
                        BringgLog.info(LOG_TAG, "uploading form values, actionData=$actionData, localNote=$localNote")
                        waypointApi.submitForm(
                                taskId,
                                wayPointId,
                                actionData.taskInventoryId,
                                actionData.actionId,
                                0L,
                                actionData.formGroupUUID,
                                actionData.flowUUID,
                                JSONObject(formValues),
                                object : ResponseCallback {

                                    override fun onSuccess(jsonObject: JSONObject) {
                                        // A reply without a "form" object, or whose form has no
                                        // usable "id", yields no note. optLong returns -1 for a
                                        // missing id, so {"form":{}} and {"form":{"id":-1}} are
                                        // treated the same.
                                        val form: JSONObject? = jsonObject.optJSONObject(KEY_FORM)
                                        val serverResponseNote = if (form == null) {
                                            BringgLog.error(LOG_TAG, "got form upload response with no form field, response=$jsonObject")
                                            null
                                        } else if (form.optLong(KEY_ID, -1L) == -1L) {
                                            BringgLog.error(LOG_TAG, "got form upload response with no valid form.id field, response=$jsonObject")
                                            null
                                        } else {
                                            NoteBuilder.createNoteData(form, credentialsProvider.getUserId())
                                        }

                                        // The local id is captured here so the removal below
                                        // targets the locally stored note, not the server note.
                                        val localNoteId = localNote.id
                                        // Without a server note the local note is kept as it is.
                                        if (serverResponseNote == null) {
                                            BringgLog.error(LOG_TAG, "got null response from note upload, actionData=$actionData")
                                        } else {
                                            // The server note is saved before the local one is
                                            // removed. If the save fails, the local copy still
                                            // holds the form.
                                            noteActionsExecutor.saveNote(serverResponseNote, actionData.taskId, object : ResultCallback<NoteResult> {
                                                override fun onResult(result: NoteResult) {
                                                    if (result.success) {
                                                        taskChangedListener.onTaskChanged(task)
                                                        // The removal only runs after a successful save, and
                                                        // a failed removal is only logged. Either way, both
                                                        // notes may then exist.
                                                        noteActionsExecutor.removeNote(task.id, actionData.wayPointId, localNoteId, object : ResultCallback<NoteResult> {
                                                            override fun onResult(result: NoteResult) {
                                                                if (result.success) {
                                                                    taskChangedListener.onTaskChanged(task)
                                                                } else {
                                                                    BringgLog.error(
                                                                            LOG_TAG,
                                                                            "upload removing local note after getting server form upload response error, result=" + result + ", actionData=" + this@TaskFormSubmitter.actionData +
                                                                                    ", localNoteId=" + localNoteId + ", taskId=" + task.id + ", waypointId=" + actionData.wayPointId
                                                                    )
                                                                }
                                                            }
                                                        })

                                                    } else {
                                                        BringgLog.error(LOG_TAG, "upload saving form note response, result=$result, actionData=$actionData, serverResponseNote=$serverResponseNote")
                                                    }
                                                }
                                            })
                                        }
                                    }

                                    // A failed upload is only logged. The local note stays, and
                                    // formData.callback is not told.
                                    override fun onError(statusCode: Int, responseCode: Int, message: String) {
                                        BringgLog.error(LOG_TAG, "error uploading form values, statusCode=$statusCode, responseCode=$responseCode. message=$message")
                                    }
                                })
                    } else {
                        // If the local save fails, the upload is never attempted.
                        BringgLog.error(LOG_TAG, "error saving form values locally, result=$result")
                    }
                }
            }
            )
        }
    }

    /**
     * The question results are not used here. Only the stored actionData is marked done.
     */
    override fun submitDoneQuestions(questionResults: ArrayList<QuestionResult>) {
        noteActionsExecutor.markDoneQuestion(actionData!!)
    }

    companion object {
        private const val LOG_TAG = "TaskActionsSubmitter"
        private const val KEY_FORM = "form"
        private const val KEY_ID = "id"
    }
}
