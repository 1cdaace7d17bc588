/*
 * Checks, applies and stores note changes on the in-memory tasks held by TaskProvider, and sends
 * them to the server through NoteApi and WaypointApi. Image and form submissions first add a local
 * note under a temporary id, store it through AsyncDBAccessor and report the task change. When the
 * server answers, that note is swapped for the one built from the response. Text notes get a local
 * id from the same negative counter as images, which is shared state, but nothing here replaces
 * them later. Question and action completion is tracked through DoneQuestion entries on the
 * waypoint, and newly marked entries are persisted and, for questions, pushed to the server.
 */
package evlaria.tasks

import android.Manifest
import android.content.ContentUris
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.PermissionChecker
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import evlaria.actions.ActionData
import evlaria.actions.ImageStorage
import evlaria.actions.ImageUtil
import evlaria.connection.http.api.NoteApi
import evlaria.connection.http.api.WaypointApi
import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.content.ResultCallback
import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.driver.model.result.NoteResult
import evlaria.logging.BringgLog
import evlaria.models.DoneQuestion
import evlaria.models.NoteData
import evlaria.models.builder.NoteBuilder
import evlaria.models.enums.ActionRule
import evlaria.models.enums.ImageType
import evlaria.models.enums.NoteType
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint
import evlaria.providers.ConfigProvider
import evlaria.providers.LocalUserProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskProvider
import evlaria.util.Executors
import evlaria.util.TimeUtil
import evlaria.util.Utils
import evlaria.util.ext.nonEmpty
import android.content.Context
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/**
 * Impl of note actions
 */
class NoteActionsExecutor constructor(
    val context: Context,
    val configProvider: ConfigProvider,
    val shiftStateProvider: ShiftStateProvider,
    val taskProvider: TaskProvider,
    val taskChangedListener: TaskChangedListener,
    val api: NoteApi,
    val waypointApi: WaypointApi,
    val asyncDBAccessor: AsyncDBAccessor,
    val localUserProvider: LocalUserProvider,
    val imageStorage: ImageStorage,
    val executors: Executors
) : NoteActions {

    private val logTag = "NoteActionsExecutor"

    private var localNoteIdCounter = -System.currentTimeMillis()

    /**
     * The guards run in a fixed order: shift, task, waypoint, assignment, action rule. Each guard
     * reports its own error and returns before any note or question state changes. After the
     * guards pass, the note is added, stored and uploaded, and the caller is told of success
     * without waiting for the upload.
     */
    override fun submitImage(
        actionData: ActionData,
        imageType: ImageType,
        bitmap: Bitmap,
        creator: String,
        imageDeletionUri: String?,
        formFieldName: String?,
        callback: ResultCallback<NoteResult>
    ) {
        // The shift check comes first, so an off-shift user gets NOT_ONLINE even for an unknown
        // task.
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(
                logTag,
                "user not on shift, can't add photo type=$imageType, actionData=$actionData"
            )
            callback.onResult(NoteResult(NoteResult.Error.NOT_ONLINE))
            return
        }

        val taskId = actionData.taskId
        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            BringgLog.error(
                logTag,
                "can't add $imageType photo note - task not found locally, actionData=$actionData"
            )

            callback.onResult(NoteResult(NoteResult.Error.TASK_NOT_FOUND))
            return
        }

        val wayPointId = actionData.wayPointId
        val waypoint = task.getWayPointById(wayPointId)
        if (waypoint == null) {
            BringgLog.error(
                logTag,
                "can't add $imageType photo note - waypoint not found locally, actionData=$actionData"
            )
            callback.onResult(NoteResult(NoteResult.Error.WAYPOINT_NOT_FOUND))
            return
        }

        if (!task.isAssigned()) {
            BringgLog.error(
                logTag,
                "can't add $imageType photo note - action not allowed for task state=${task.status}, waypointState=${waypoint.state} actionData=$actionData"
            )
            callback.onResult(NoteResult(NoteResult.Error.INVALID_TASK_STATE))
            return
        }

        // For example, with rule FromStartedOnly on a task that is not checked in and a waypoint
        // that is not done, isAllowed returns false, and this path reports TASK_NOT_ARRIVED.
        if (!isAllowed(actionData.actionItem.rule, task, waypoint)) {
            BringgLog.error(
                logTag,
                "can't add $imageType photo note - action not allowed for task state=${task.status}, waypointState=${waypoint.state} actionData=$actionData"
            )
            callback.onResult(NoteResult(NoteResult.Error.TASK_NOT_ARRIVED))
            return
        }

        // Local note ids come from a pre-decremented counter that starts at the negated creation
        // time, so they are negative and only go down, below ids left from earlier launches.
        // They can never clash with positive server ids, and the negative id is the key
        // later used to find and drop this note. The counter is per instance and not synchronized.
        val currentNoteId = --localNoteIdCounter
        val noteType = imageType.noteType
        val formGroupUUID = actionData.formGroupUUID
        val actionId = actionData.actionItem.id
        // This first note carries an empty ByteArray and is put on the task before the bitmap is
        // compressed. Later the waypoint is given a second NoteData with the same currentNoteId
        // and the real bytes.
        val note = NoteData(
            currentNoteId,
            imageType.noteType,
            actionData,
            getCurrentUserId(),
            creator,
            ByteArray(0)
        )

        task.addNote(actionData.wayPointId, note)

        // Question results are applied before the upload, so the question is marked done even if
        // the upload later fails.
        applyQuestionResults(actionData, task, waypoint)

        // The compressed bytes are computed once and reused for the byte count, the storage call,
        // the note and the upload.
        val imageBytes = ImageUtil.getBitmapCompressionBytes(bitmap)
        val imageByteCount: Int = imageBytes.size
        imageStorage.storeBytesToFileIfNeeded(imageType, imageBytes)

        val noteData =
            NoteData(
                currentNoteId,
                noteType,
                actionData,
                getCurrentUserId(),
                creator,
                imageBytes
            )
        waypoint.updateNote(noteData)

        BringgLog.info(
            logTag,
            "added waypoint image, bitmapSize=${bitmap.allocationByteCount}, byteSize=$imageByteCount, note=$noteData"
        )
        taskChangedListener.onTaskChanged(task)
        // The note is persisted under its negative local id. handlePhotoUploadResponse removes
        // this row by that same id.
        asyncDBAccessor.storeNote(noteData, task.id, noteData.waypointId)

        // On error the failure is only logged, so the local note stays in memory and in the
        // database under its negative id.
        api.addImage(
            actionData,
            formFieldName,
            imageBytes,
            imageType,
            null,
            object : ResponseCallback {
                // Plain values captured before the upload are passed on, and the handler looks the
                // task up again by id rather than holding the task object.
                override fun onSuccess(jsonObject: JSONObject) {
                    handlePhotoUploadResponse(
                        jsonObject,
                        formGroupUUID,
                        actionId,
                        imageType,
                        wayPointId,
                        taskId,
                        currentNoteId,
                        imageDeletionUri
                    )
                }

                override fun onError(statusCode: Int, responseCode: Int, errorMessage: String) {
                    BringgLog.error(
                        logTag,
                        "image upload error, size=$imageByteCount, statusCode=$statusCode, responseCode=$responseCode, errorMessage=$errorMessage"
                    )
                }
            })

        // Success is posted to the main thread right after the upload is started, whatever the
        // upload later returns.
        executors.mainThread().execute(ResultNotifier(callback))
    }

    /**
     * Runs on a successful upload. It turns the server JSON into a NoteData and puts it in place
     * of the local note whose id is localNoteId. Afterwards it may delete the source image from
     * the device.
     */
    internal fun handlePhotoUploadResponse(
        jsonObject: JSONObject,
        formGroupUUID: String?,
        actionId: Long,
        imageType: ImageType,
        wayPointId: Long,
        taskId: Long,
        localNoteId: Long,
        imageDeletionUri: String?
    ) {
        // The response may hold the note under task_photo or task_signature. For example,
        // {"task_signature":{...}} yields the signature object. If neither key is present, the
        // local note is left in place.
        val noteResponse = jsonObject.optJSONObject("task_photo")
            ?: jsonObject.optJSONObject("task_signature")
        if (noteResponse == null) {
            BringgLog.error(
                logTag,
                "got image upload invalid server response - not note data, response=$jsonObject"
            )
            return
        }

        // The database row is removed before the task lookup. If the task is then missing, the
        // local row is gone but the server note is not stored.
        asyncDBAccessor.removeNote(taskId, wayPointId, localNoteId)

        // The local form group is written into the response JSON before it is parsed into
        // NoteData.
        if (formGroupUUID.nonEmpty()) {
            try {
                noteResponse.put("form_group_uuid", formGroupUUID)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // optLong returns -1 for a missing field, so an absent action_id counts as negative. For
        // example, with actionId 42 and no action_id in the response, 42 is written. If the
        // response already holds action_id 7, that value is kept.
        if (actionId != 0L && noteResponse.optLong("action_id", -1) < 0) {
            try {
                noteResponse.put("action_id", actionId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // The current user id always overwrites whatever user_id the server sent.
        noteResponse.put("user_id", getCurrentUserId())
        val noteResponseData =
            NoteData(
                noteResponse,
                imageType.noteType,
                getCurrentUserId()
            )
        val responseTask = taskProvider.getTaskById(taskId)
        if (responseTask == null) {
            BringgLog.error(
                logTag,
                "got note response but task not found locally, note=$jsonObject, taskId=$taskId"
            )
            return
        }

        val responseWaypoint = responseTask.getWayPointById(wayPointId)
        // If the waypoint is gone, removing the local note is skipped. storeNoteOnTask still adds
        // the server note under the waypointId taken from the response.
        responseWaypoint?.removeNote(localNoteId)
        storeNoteOnTask(noteResponseData, responseTask)
        BringgLog.info(
            logTag,
            "replace local image note with server response note=$noteResponseData"
        )

        // imageDeletionUri is used as a file path and a MediaStore DATA value by
        // deleteImageFromGallery.
        val config = configProvider.getConfiguration()
        if (config.isAutoDeletePhotosFromDevice) {
            deleteImageFromGallery(imageDeletionUri)
        }
    }

    /**
     * Stores the given note as is, with no waypoint, assignment or rule checks and no server call.
     * The callback runs on the calling thread.
     */
    override fun saveNote(noteData: NoteData, taskId: Long, callback: ResultCallback<NoteResult>) {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(
                logTag,
                "user not on shift, can't add note taskId=$taskId, note=$noteData"
            )
            callback.onResult(NoteResult(NoteResult.Error.NOT_ONLINE))
            return
        }
        val task: Task? = taskProvider.getTaskById(taskId)
        if (task == null) {
            BringgLog.error(
                logTag,
                "can't add note - task not found locally, taskId=$taskId, noteData=$noteData"
            )

            callback.onResult(NoteResult(NoteResult.Error.TASK_NOT_FOUND))
            return
        }
        storeNoteOnTask(noteData, task)
        callback.onResult(NoteResult())
    }

    override fun removeNote(
        taskId: Long,
        wayPointId: Long,
        noteId: Long,
        callback: ResultCallback<NoteResult>
    ) {
        // The stored row is removed before any lookup. It is removed even when the call then
        // reports TASK_NOT_FOUND or WAYPOINT_NOT_FOUND.
        asyncDBAccessor.removeNote(taskId, wayPointId, noteId)
        val task: Task? = taskProvider.getTaskById(taskId)
        if (task == null) {
            BringgLog.error(
                logTag,
                "can't remove note - task not found locally, taskId=$taskId, wayPointId=$wayPointId, noteId=$noteId"
            )

            callback.onResult(NoteResult(NoteResult.Error.TASK_NOT_FOUND))
            return
        }
        val waypoint = task.getWayPointById(wayPointId)
        if (waypoint == null) {
            BringgLog.error(
                logTag,
                "can't remove note - waypoint not found locally, taskId=$taskId, wayPointId=$wayPointId, noteId=$noteId"
            )

            callback.onResult(NoteResult(NoteResult.Error.WAYPOINT_NOT_FOUND))
            return
        }
        waypoint.removeNote(noteId)
        callback.onResult(NoteResult())
    }

    /**
     * The file is deleted first if it exists, and a failed delete is only logged. The MediaStore
     * query runs either way, so a media entry pointing at a missing file is still cleared.
     */
    override fun deleteImageFromGallery(photoPath: String?) {
        if (photoPath == null) {
            BringgLog.error(logTag, "error deleting images from gallery - photoPath is null")
            return
        }
        val file = File(photoPath)
        if (file.exists()) {
            val deleted = file.delete()
            if (!deleted) {
                BringgLog.error(logTag, "Delete image from gallery path=$photoPath")
            }
        }
        deleteImagesFromMediaStorage(MediaStore.Images.Media.DATA + " = ?", arrayOf(photoPath))
    }

    /**
     * Queries the image ids that match the selection and deletes each one through its own content
     * URI, adding up the deleted rows. A null selection matches every image in the external
     * collection. Any Throwable is caught and logged, and rows deleted before the error stay
     * deleted. A null cursor skips the count log.
     */
    override fun deleteImagesFromMediaStorage(selection: String?, selectionArgs: Array<String>?) {
        if (PermissionChecker.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            BringgLog.error(
                logTag,
                "error clearing images from gallery - storage permission not granted"
            )
            return
        }
        val projection = arrayOf(MediaStore.Images.Media._ID)
        val collectionUri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val contentResolver = context.contentResolver
        var deletedRows = 0
        try {
            contentResolver.query(
                collectionUri,
                projection,
                selection,
                selectionArgs,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        // _ID is the only projected column. Its index is looked up on each row.
                        val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                        val id = cursor.getLong(idColumn)
                        val contentUri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            id
                        )
                        deletedRows += contentResolver.delete(contentUri, null, null)
                        cursor.moveToNext()
                    }
                }
                BringgLog.info(
                    logTag,
                    "clearImageGallery deleted [" + deletedRows + "] images from the device"
                )
            }
        } catch (t: Throwable) {
            BringgLog.error(
                logTag,
                "error deleting images from storage, error=" + Utils.stackTraceToString(t)
            )
        }
    }

    /**
     * Uses the same guards as submitImage, except that a rule failure here reports
     * INVALID_TASK_STATE. api.addNote is called without a callback, so the local negative-id note
     * is kept and the caller is told of success at once.
     */
    override fun submitNote(
        actionData: ActionData,
        noteText: String,
        authorName: String,
        callback: ResultCallback<NoteResult>
    ) {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(
                logTag,
                "can't add note actionData=$actionData, noteText=$noteText"
            )
            callback.onResult(NoteResult(NoteResult.Error.NOT_ONLINE))
            return
        }
        val task = taskProvider.getTaskById(actionData.taskId)
        if (task == null) {
            BringgLog.error(
                logTag,
                "can't find task for textual note, actionData=$actionData"
            )

            callback.onResult(NoteResult(NoteResult.Error.TASK_NOT_FOUND))
            return
        }
        val wayPoint = task.getWayPointById(actionData.wayPointId)
        if (wayPoint == null) {
            BringgLog.error(
                logTag,
                "can't add note - waypoint not found locally, actionData=$actionData"
            )
            callback.onResult(NoteResult(NoteResult.Error.WAYPOINT_NOT_FOUND))
            return
        }

        if (!task.isAssigned()) {
            BringgLog.error(
                logTag,
                "can't add note - action not allowed for task state=${task.status}, waypointState=${wayPoint.state} actionData=$actionData"
            )
            callback.onResult(NoteResult(NoteResult.Error.INVALID_TASK_STATE))
            return
        }

        if (!isAllowed(actionData.actionItem.rule, task, wayPoint)) {
            BringgLog.error(
                logTag,
                "can't add note - action not allowed for task state=${task.status}, waypointState=${wayPoint.state} actionData=$actionData"
            )
            callback.onResult(NoteResult(NoteResult.Error.INVALID_TASK_STATE))
            return
        }

        applyQuestionResults(actionData, task, wayPoint)
        // Draws from the same counter as submitImage, so text and image notes never share a local
        // id within one instance.
        val id = --localNoteIdCounter
        val note = NoteData(
            id,
            NoteType.TEXT,
            actionData,
            localUserProvider.currentUser?.id ?: 0L,
            noteText,
            authorName
        )

        storeNoteOnTask(note, task)
        api.addNote(actionData, noteText)
        BringgLog.info(logTag, "added waypoint note=$note")
        callback.onResult(NoteResult())
    }

    /**
     * Has no shift or state checks. Callers pass actionData whose question results are then marked
     * through applyQuestionResults.
     */
    override fun markDoneQuestion(actionData: ActionData) {
        if (actionData.questionsResults.isEmpty()) {
            return
        }
        val task = taskProvider.getTaskById(actionData.taskId)
        if (task == null) {
            BringgLog.error(
                logTag,
                "failed to mark question as done on memory - task is null, actionData= $actionData"
            )
            return
        }
        val waypoint = task.getWayPointById(actionData.wayPointId)
        if (waypoint == null) {
            BringgLog.error(
                logTag,
                "failed to mark question as done on memory - waypoint is null, actionData= $actionData"
            )
            return
        }
        applyQuestionResults(actionData, task, waypoint)
    }

    /**
     * A missing task or waypoint ends the call without a log. The DoneQuestion here is keyed by
     * actionId.
     */
    override fun markDoneAction(actionData: ActionData) {
        val task = taskProvider.getTaskById(actionData.taskId) ?: return
        val waypoint = task.getWayPointById(actionData.wayPointId) ?: return

        val doneQuestion = waypoint.markQuestionAsDone(
            DoneQuestion(
                actionData.actionId,
                actionData.taskInventoryId,
                actionData.wayPointId
            )
        )
        // Only a newly marked action is persisted. That action then goes on to markDoneQuestion,
        // which marks its first question result too, so one call can add two DoneQuestion entries.
        if (doneQuestion) {
            BringgLog.info(logTag, "marked action as done [$actionData]")
            asyncDBAccessor.markActionAsDone(actionData)
            markDoneQuestion(actionData)
        }
    }

    /**
     * Has no shift check. The local note id comes from waypoint.generateNoteId(), not from the
     * negative counter. The returned LiveData already holds a success result, and the upload
     * callback never changes it. On upload error the local note remains.
     */
    override fun createForm(
        taskId: Long,
        waypointId: Long,
        taskInventoryId: Long,
        actionId: Long,
        jsonObject: JSONObject,
        formGroupUUID: String?,
        flowUUID: String?
    ): LiveData<NoteResult> {
        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            BringgLog.error(
                logTag,
                "can't submit form - task not found locally, taskId=$taskId"
            )
            return MutableLiveData(NoteResult(NoteResult.Error.TASK_NOT_FOUND))
        }
        val waypoint = task.getWayPointById(waypointId)
        if (waypoint == null) {
            BringgLog.error(
                logTag,
                "can't remove note - waypoint not found locally, taskId=$taskId, wayPointId=$waypointId"
            )
            return MutableLiveData(NoteResult(NoteResult.Error.WAYPOINT_NOT_FOUND))
        }
        val noteId = waypoint.generateNoteId()
        val userId = localUserProvider.currentUser?.id ?: 0L
        // The form values are kept on the note as the JSON string, with type FORM and the caller's
        // form group, inventory and action ids.
        val localNote = NoteData(
            noteId,
            waypointId,
            userId,
            jsonObject.toString(),
            "",
            TimeUtil.getFormatDayMonthYear(null),
            localUserProvider.currentUser?.name ?: "",
            null,
            NoteType.FORM,
            null,
            true,
            formGroupUUID,
            null,
            null,
            taskInventoryId,
            actionId
        )
        task.addNote(waypointId, localNote)
        taskChangedListener.onTaskChanged(task)
        asyncDBAccessor.storeNote(localNote, task.id, waypointId)
        BringgLog.info(logTag, "uploading form values, localNote=$localNote")
        val result = MutableLiveData(NoteResult())
        waypointApi.submitForm(
            task.id,
            waypointId,
            taskInventoryId,
            actionId,
            localNote.id,
            formGroupUUID,
            flowUUID,
            jsonObject,
            object : ResponseCallback {
                override fun onSuccess(jsonObject: JSONObject?) {
                    if (jsonObject == null) {
                        BringgLog.error(
                            logTag,
                            "got null response from note upload, localNote=$localNote"
                        )
                        return
                    }
                    val formJson = jsonObject.optJSONObject("form")
                    if (formJson == null) {
                        BringgLog.error(
                            logTag,
                            "got form upload response with no form field, response=$jsonObject, localNote=$localNote"
                        )
                        return
                    }
                    // A form with no id, or with id -1, is rejected and the local note is kept. An
                    // id of 0 is accepted.
                    if (formJson.optLong("id", -1L) == -1L) {
                        BringgLog.error(
                            logTag,
                            "got form upload response with no valid form.id field, response=$jsonObject, localNote=$localNote"
                        )
                        return
                    }
                    val serverNoteData =
                        NoteBuilder.createNoteData(formJson, userId)
                    // Works on the waypoint and task objects captured at submit time, not on a
                    // fresh lookup. The server note is added under the waypointId from the
                    // response.
                    waypoint.removeNote(noteId)
                    task.addNote(serverNoteData.waypointId, serverNoteData)
                    taskChangedListener.onTaskChanged(task)
                    asyncDBAccessor.removeNote(task.id, localNote.waypointId, noteId)
                    asyncDBAccessor.storeNote(
                        serverNoteData,
                        task.id,
                        serverNoteData.waypointId
                    )
                }

                override fun onError(statusCode: Int, responseCode: Int, message: String) {
                    BringgLog.error(
                        logTag,
                        "error uploading form values, statusCode=$statusCode, responseCode=$responseCode. message=$message"
                    )
                }
            })

        return result
    }

    /**
     * Order: the note is added in memory, then written to the database, then the listener is
     * notified.
     */
    private fun storeNoteOnTask(noteData: NoteData, task: Task) {
        task.addNote(noteData.waypointId, noteData)
        asyncDBAccessor.storeNote(noteData, task.id, noteData.waypointId)
        taskChangedListener.onTaskChanged(task)
    }

    /**
     * Returns 0 when no user is signed in.
     */
    private fun getCurrentUserId(): Long {
        return localUserProvider.currentUser?.id ?: 0L
    }

    /**
     * Only the first question result is used. For example, with results for questions 5 and 9,
     * only 5 is marked. The database write, the task change and the server flow update happen only
     * when markQuestionAsDone reports a new entry.
     */
    private fun applyQuestionResults(actionData: ActionData, task: Task, waypoint: Waypoint) {
        if (actionData.questionsResults.isEmpty()) {
            return
        }
        val taskInventoryId = actionData.taskInventoryId
        val questionId: Long =
            actionData.questionsResults.get(0).questionId
        val doneQuestion =
            waypoint.markQuestionAsDone(
                DoneQuestion(
                    questionId,
                    taskInventoryId,
                    actionData.wayPointId
                )
            )
        if (doneQuestion) {
            asyncDBAccessor.markQuestionAsDone(actionData)
            taskChangedListener.onTaskChanged(task)
            BringgLog.info(logTag, "updating action question flow actionData=$actionData")
            if (actionData.questionsResults.isNotEmpty()) {
                waypointApi.updateAnswersFlow(actionData)
            }
        }
    }

    /**
     * Each run reports a successful NoteResult, whatever the operation was.
     */
    class ResultNotifier(val callback: ResultCallback<NoteResult>) : Runnable {
        override fun run() = callback.onResult(NoteResult())
    }

    companion object {
        @JvmStatic
        fun isAllowed(rule: ActionRule, task: Task, waypoint: Waypoint): Boolean {
            return when (rule) {
                ActionRule.ChangedByCheckIn, ActionRule.FromStartedOnly -> task.isCheckedIn || waypoint.isDone
                else -> true
            }
        }
    }
}
