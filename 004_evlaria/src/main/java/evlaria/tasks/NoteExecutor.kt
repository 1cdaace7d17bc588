/*
 * Handles note actions for tasks on the device: adding text and image notes, removing notes, and
 * deleting photo files from the device gallery. Image notes take two stages. First a provisional
 * note with a negative local id is attached to the in-memory task and stored through
 * asyncDBAccessor, then the image is uploaded through NoteApi. On success the server's note
 * replaces the local one in both the database and the task, and the task is written to
 * taskMemoryStorage. Adding needs the user on shift and the task present in taskProvider; removal
 * skips the shift check. Outcomes go back through ResultCallback as a NoteResult that is empty on
 * success or carries an error.
 */
package evlaria.tasks

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.PermissionChecker
import evlaria.actions.ActionData
import evlaria.actions.ImageStorage
import evlaria.connection.http.api.NoteApi
import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.content.ResultCallback
import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.driver.model.result.NoteResult
import evlaria.logging.DriverSDKLogger
import evlaria.models.NoteData
import evlaria.models.enums.ImageType
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint
import evlaria.providers.ConfigProvider
import evlaria.providers.LocalUserProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskProvider
import evlaria.util.TimeUtil
import evlaria.util.Utils
import evlaria.util.ext.nonEmpty
import java.io.File
import org.json.JSONException
import org.json.JSONObject

class NoteExecutor(
  private val context: Context,
  private val configProvider: ConfigProvider,
  private val shiftStateProvider: ShiftStateProvider,
  private val taskProvider: TaskProvider,
  private val taskMemoryStorage: TaskMemoryStorage,
  private val api: NoteApi,
  private val asyncDBAccessor: AsyncDBAccessor,
  private val localUserProvider: LocalUserProvider,
  private val imageStorage: ImageStorage,
) : NoteActions {

  private val logTag = "WaypointNoteExecutor"
  /**
   * Shared by every addPhoto call on this instance; it starts at 0, so the first pending note gets
   * -1 and the second -2, and a new instance starts again from -1.
   */
  private var localNoteIdCounter = 0L

  override fun addPhoto(
    actionData: ActionData,
    imageType: ImageType,
    imageBytes: ByteArray,
    creator: String,
    photoPath: String?,
    formFieldName: String?,
    callback: ResultCallback<NoteResult>
  ) {
    // The shift check comes first, so an off-shift call returns NOT_ONLINE before any bytes are
    // stored or the task is touched.
    if (!shiftStateProvider.isOnShift) {
      DriverSDKLogger.onError("add photo type=$imageType, actionData=$actionData", "user not on shift")
      callback.onResult(NoteResult(NoteResult.Error.NOT_ONLINE))
      return
    }

    val taskId = actionData.taskId
    val task = taskProvider.getTaskById(taskId)
    if (task == null) {
      DriverSDKLogger.onError(logTag, "can't add $imageType photo note - task not found locally, actionData=$actionData")
      callback.onResult(NoteResult(NoteResult.Error.TASK_NOT_FOUND))
      return
    }

    // The same bytes are stored here when ImageStorage decides it is needed, embedded in the local
    // NoteData below and sent in the upload.
    imageStorage.storeBytesToFileIfNeeded(imageType, imageBytes)
    // Pending local notes get decreasing negative ids until the upload result replaces them
    localNoteIdCounter--
    val localNoteId = localNoteIdCounter
    val taskInventoryId = actionData.taskInventoryId
    val formGroupUUID = actionData.formGroupUUID
    val actionId = actionData.actionItem.id
    val wayPointId = actionData.wayPointId

    // The provisional note is added before the upload starts, so it shows on the task at once and
    // stays with its negative id if the upload fails.
    addNoteToTask(
      NoteData(
        localNoteId,
        wayPointId,
        getCurrentUserId(),
        "",
        "",
        TimeUtil.getFormatDayMonthYear(null),
        creator,
        imageBytes,
        imageType.getNoteType(),
        null,
        true,
        formGroupUUID,
        null,
        null,
        taskInventoryId,
        actionId
      ),
      task
    )
    // The upload is asynchronous; callback is invoked only from onSuccess (through
    // handleImageUploadResponse) or onError below.
    api.addImage(
      actionData,
      formFieldName,
      imageBytes,
      imageType,
      null,
      object : ResponseCallback {
        override fun onSuccess(jsonObject: JSONObject) {
          handleImageUploadResponse(
            jsonObject,
            formGroupUUID,
            actionId,
            imageType,
            wayPointId,
            taskId,
            localNoteId,
            photoPath,
            callback
          )
        }

        override fun onError(statusCode: Int, responseCode: Int, errorMessage: String) {
          DriverSDKLogger.onError(
            logTag,
            "note upload error, statusCode=$statusCode, responseCode=$responseCode, errorMessage=$errorMessage"
          )
          // Every upload failure maps to REJECTED_BY_REMOTE; the provisional note is left in both
          // the task and the database.
          callback.onResult(NoteResult(NoteResult.Error.REJECTED_BY_REMOTE))
        }
      })
  }

  override fun deleteImageFromGallery(photoPath: String?) {
    if (photoPath == null) {
      DriverSDKLogger.onError(logTag, "error deleting images from gallery - photoPath is null")
      return
    }

    // The MediaStore step below runs even when the file is absent or its delete fails, so an index
    // row for this path is still removed.
    val imageFile = File(photoPath)
    if (imageFile.exists()) {
      Log.i(logTag, "Deleting photo: $photoPath")
      val deleted = imageFile.delete()
      if (!deleted) {
        DriverSDKLogger.onError(logTag, "Delete image from gallery path=$photoPath")
      }
    }

    // "_data = ?" matches only MediaStore rows whose stored file path equals photoPath exactly.
    deleteImagesFromMediaStorage("_data = ?", arrayOf(photoPath))
  }

  @Suppress("DEPRECATION")
  override fun deleteImagesFromMediaStorage(selection: String?, selectionArgs: Array<String?>?) {
    // Without WRITE_EXTERNAL_STORAGE the method only logs and deletes nothing. A null selection
    // makes the query match every image row.
    if (PermissionChecker.checkSelfPermission(
        context,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
      ) != PermissionChecker.PERMISSION_GRANTED
    ) {
      DriverSDKLogger.onError(logTag, "error clearing images from gallery - storage permission not granted")
      return
    }
    var deleted = 0
    val images: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val resolver = context.contentResolver

    try {
      resolver.query(
        images,
        arrayOf(MediaStore.Images.ImageColumns._ID),
        selection,
        selectionArgs,
        null
      )
        ?.use { query ->
          if (query.moveToFirst()) {
            // Each matching row's _ID becomes a content URI that is deleted on its own, and
            // deleted sums the rows removed; for example, two matches that each return 1 give 2.
            while (!query.isAfterLast) {
              val id = query.getLong(query.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID))
              val contentUri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                id
              )
              deleted += resolver.delete(contentUri, null, null)
              query.moveToNext()
            }
          }
          // Logged only when the query returned a cursor; a null cursor skips both the loop and
          // this log.
          DriverSDKLogger.onAction(700, "clearImageGallery deleted [$deleted] images from the device")
        }
    } catch (t: Throwable) {
      DriverSDKLogger.onError(logTag, "error deleting images from storage, error=" + Utils.stackTraceToString(t))
    }
  }

  /**
   * Keeps the in-memory task and the database in step: each added note goes to the task's waypoint
   * and to asyncDBAccessor.
   */
  private fun addNoteToTask(noteData: NoteData, task: Task) {
    task.addNote(noteData.waypointId, noteData)
    asyncDBAccessor.storeNote(noteData, task.id, noteData.waypointId)
  }

  override fun addNote(noteData: NoteData, taskId: Long, callback: ResultCallback<NoteResult>) {
    if (!shiftStateProvider.isOnShift) {
      DriverSDKLogger.onError("add note taskId=$taskId, note=$noteData", "user not on shift")
      callback.onResult(NoteResult(NoteResult.Error.NOT_ONLINE))
      return
    }
    val task = taskProvider.getTaskById(taskId)
    if (task == null) {
      DriverSDKLogger.onError(logTag, "can't add note - task not found locally, taskId=$taskId, noteData=$noteData")
      callback.onResult(NoteResult(NoteResult.Error.TASK_NOT_FOUND))
      return
    }
    addNoteToTask(noteData, task)
    // The caller's note is stored as given; its id is neither checked nor assigned here.
    callback.onResult(NoteResult())
  }

  override fun removeNote(
    taskId: Long,
    wayPointId: Long,
    noteId: Long,
    callback: ResultCallback<NoteResult>
  ) {
    // The database row is removed before the task lookup, so it is gone even when the task or
    // waypoint is missing and the callback reports an error.
    asyncDBAccessor.removeNote(taskId, wayPointId, noteId)
    val task = taskProvider.getTaskById(taskId)
    if (task == null) {
      DriverSDKLogger.onError(
        logTag,
        "can't remove note - task not found locally, taskId=$taskId, wayPointId=$wayPointId, noteId=$noteId"
      )
      callback.onResult(NoteResult(NoteResult.Error.TASK_NOT_FOUND))
      return
    }
    val wayPoint = task.getWayPointById(wayPointId)
    if (wayPoint == null) {
      DriverSDKLogger.onError(
        logTag,
        "can't remove note - waypoint not found locally, taskId=$taskId, wayPointId=$wayPointId, noteId=$noteId"
      )
      callback.onResult(NoteResult(NoteResult.Error.WAYPOINT_NOT_FOUND))
      return
    }
    wayPoint.removeNote(noteId)
    callback.onResult(NoteResult())
  }

  private fun getCurrentUserId(): Long {
    val currentUser = localUserProvider.currentUser
    // Falls back to 0 when there is no current user.
    return currentUser?.id ?: 0L
  }

  private fun handleImageUploadResponse(
    jsonObject: JSONObject,
    formGroupUUID: String?,
    actionId: Long,
    imageType: ImageType,
    wayPointId: Long,
    taskId: Long,
    localNoteId: Long,
    photoPath: String?,
    callback: ResultCallback<NoteResult>
  ) {
    // The note is read from task_photo, or from task_signature when task_photo is absent;
    // task_photo wins if both are present.
    var data = jsonObject.optJSONObject("task_photo")
    if (data == null) {
      data = jsonObject.optJSONObject("task_signature")
    }
    if (data == null) {
      DriverSDKLogger.onError(logTag, "got image upload invalid server response - not note data, response=$jsonObject")
      // A response without either object is reported as NETWORK_ERROR, and the provisional note
      // stays in place.
      callback.onResult(NoteResult(NoteResult.Error.NETWORK_ERROR))
      return
    }
    // The provisional row is removed before the task lookup. If the task is then missing, the row
    // is gone from the database but the note remains on any in-memory task copy.
    asyncDBAccessor.removeNote(taskId, wayPointId, localNoteId)
    if (formGroupUUID.nonEmpty()) {
      try {
        data.put("form_group_uuid", formGroupUUID)
      } catch (e: JSONException) {
        e.printStackTrace()
      }
    }
    // action_id is added only when the local id is non-zero and the response has no non-negative
    // action_id. A missing key reads as the default -1, so actionId is put; a server value of 5 is
    // kept.
    if (actionId != 0L && data.optLong("action_id", -1) < 0) {
      try {
        data.put("action_id", actionId)
      } catch (e: JSONException) {
        e.printStackTrace()
      }
    }
    val noteData = NoteData(data, imageType.getNoteType(), getCurrentUserId())
    val task = taskProvider.getTaskById(taskId)
    if (task == null) {
      DriverSDKLogger.onError(logTag, "got note response but task not found locally, note=$jsonObject, taskId=$taskId")
      callback.onResult(NoteResult(NoteResult.Error.TASK_NOT_FOUND))
      return
    }
    // The provisional note is removed by its negative id. If the waypoint is not found this step
    // is skipped, but the server note is still added under the waypoint id parsed from the
    // response.
    val wayPointById: Waypoint? = task.getWayPointById(wayPointId)
    wayPointById?.removeNote(localNoteId)
    addNoteToTask(noteData, task)
    val config = configProvider.getConfiguration()
    // Gallery cleanup runs only when the configuration enables it, and before the task is saved.
    if (config.isAutoDeletePhotosFromDevice) {
      deleteImageFromGallery(photoPath)
    }
    // The updated task is saved before success is reported, so a caller reading taskMemoryStorage
    // in the callback sees the server note.
    taskMemoryStorage.updateTask(task)
    callback.onResult(NoteResult())
  }
}
