/*
 * Submits one filled form to every waypoint of a cluster area. submitClusterForm returns LiveData
 * at once. On the computation executor it assigns a form UUID, fetches the waypoint-to-task map
 * and passes it to submitForm. submitForm, under a lock, uploads signatures, then photos, then
 * form values to each waypoint through NoteActionsExecutor, and finally posts Success. The
 * progress counters live on the instance and are reset for each submission.
 */
package evlaria.actions

import android.content.ContentResolver
import android.graphics.ImageDecoder
import android.os.Build
import android.provider.MediaStore
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import evlaria.connection.http.utils.JsonSerializer
import evlaria.content.ResultCallback
import evlaria.controllers.TaskActionsProvider
import evlaria.logging.BringgLog
import evlaria.models.enums.ImageType
import evlaria.models.tasks.ClusterArea
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint
import evlaria.providers.LocalUserProvider
import evlaria.providers.TaskProvider
import evlaria.tasks.NoteActionsExecutor
import evlaria.util.Executors
import evlaria.util.ext.clusteredTaskActionData
import org.json.JSONObject

class ClusterFormSubmitter(
        private val taskProvider: TaskProvider,
        private val taskActionsProvider: TaskActionsProvider,
        private val localUserProvider: LocalUserProvider,
        private val noteActionsExecutor: NoteActionsExecutor,
        private val executors: Executors
) {

  private val TAG = "ClusterFormSubmitter"
  /**
   * Steps reported so far; reset in submitForm and raised by reportProgress.
   */
  private var progress = 0
  /**
   * Total steps. For example, 2 signatures plus images holding 3 and 1 URIs gives 6.
   */
  private var fieldCount = 0

  /**
   * Submits form for all tasks in an area.
   *
   * When this method succeeds locally, `FormSubmissionResult.Success` will be posted to the returned `LiveData`.
   *
   * Multiple `FormSubmissionResult.Progress` events may arrive before the success event.
   */
  fun submitClusterForm(clusterArea: ClusterArea, actionData: ActionData, formData: FormData, contentResolver: ContentResolver)
      : LiveData<FormSubmissionResult> {

    // This is only an estimate: later Progress events use fieldCount from submitForm as the total.
    val provisionalCount = formData.submittedFields.size
    val result = MutableLiveData<FormSubmissionResult>(FormSubmissionResult.Progress(0, provisionalCount))

    executors.computation().execute {
      // Generate the uuid locally which is shared among all waypoints.
      actionData.generateFormUUID()

      taskActionsProvider.getWaypointsForAction(taskProvider, clusterArea, actionData.actionItem, object : ResultCallback<Map<Waypoint, Task>> {
        // The callback only forwards; submitForm moves the work back onto the computation
        // executor.
        override fun onResult(waypointToTaskMap: Map<Waypoint, Task>) {
          submitForm(waypointToTaskMap, formData, contentResolver, actionData, result)
        }
      })
    }

    return result
  }

  private fun submitForm(
          waypointToTaskMap: Map<Waypoint, Task>,
          formData: FormData,
          contentResolver: ContentResolver,
          actionData: ActionData,
          result: MutableLiveData<FormSubmissionResult>
  ) {
    executors.computation().execute {
      // progress and fieldCount are instance fields, so submissions on one submitter
      // run one at a time while they use them.
      synchronized(this@ClusterFormSubmitter) {
        progress = 0
        // One progress step per signature and per image
        fieldCount = formData.signatures.size + formData.images.values.sumOf { it.size }
        val creator = localUserProvider.user?.name.orEmpty()

        // Success is posted only after values are created for every waypoint, and progress counts
        // signatures first, then photos.
        submitSignatures(formData, result, actionData, waypointToTaskMap, creator)
        submitPhotos(formData, result, contentResolver, waypointToTaskMap, actionData, creator)
        submitValues(formData, waypointToTaskMap, actionData)

        result.postValue(FormSubmissionResult.Success)
      }
    }
  }

  /**
   * Sends each signature's compressed bytes as a SIGNATURE image to every waypoint under the field
   * key.
   */
  private fun submitSignatures(
          formData: FormData,
          result: MutableLiveData<FormSubmissionResult>,
          actionData: ActionData,
          waypointToTaskMap: Map<Waypoint, Task>,
          creator: String
  ) {
    for ((field, signature) in formData.signatures) {
      val bitmap = signature.getBitmap()
      val touchPoints = signature.getTouchPoints()
      // Progress is counted before compression, so a signature that compresses to no bytes and is
      // skipped still advances progress.
      reportProgress(result)
      val bytes: ByteArray = ImageUtil.getBitmapCompressionBytes(bitmap)
      if (bytes.isEmpty()) {
        continue
      }
      // Touch points become the action note only when present.
      if (!touchPoints.isNullOrEmpty()) {
        actionData.note = touchPoints
      }
      for ((waypoint, task) in waypointToTaskMap) {
        noteActionsExecutor.submitImage(task, waypoint, ImageType.SIGNATURE,
                actionData.clusteredTaskActionData(waypoint), creator, bytes, field.key, null)
      }
    }
  }

  private fun submitPhotos(
          formData: FormData,
          result: MutableLiveData<FormSubmissionResult>,
          contentResolver: ContentResolver,
          waypointToTaskMap: Map<Waypoint, Task>,
          actionData: ActionData,
          creator: String
  ) {
    for ((field, imageData) in formData.images) {
      for (uri in imageData) {
        // Reported per image before decoding, so failed decodes still count toward the total.
        reportProgress(result)
        // ImageDecoder is used from Android P on; older versions read through MediaStore. Any
        // failure is logged as non-fatal and yields null, so that image is skipped for all
        // waypoints.
        val bitmap = try {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, uri))
          } else {
            MediaStore.Images.Media.getBitmap(contentResolver, uri)
          }
        } catch (e: Exception) {
          BringgLog.nonFatal(TAG, "uploadImages: error getting image from uri [$uri]", e)
          null
        }
        if (bitmap != null) {
          val bytes: ByteArray = ImageUtil.getBitmapCompressionBytes(bitmap)
          for ((waypoint, task) in waypointToTaskMap) {
            noteActionsExecutor.submitImage(task, waypoint, ImageType.PHOTO,
                    actionData.clusteredTaskActionData(waypoint), creator, bytes, field.key, null)
          }
        }
      }
    }
  }

  private fun submitValues(formData: FormData, waypointToTaskMap: Map<Waypoint, Task>, actionData: ActionData) {
    val values = HashMap<String, String>()
    for ((field, value) in formData.values) {
      // Fields whose control is excluded from the data report are left out, and createForm still
      // runs for each waypoint even if none remain.
      if (field.control.shouldBeIncludedInDataReport()) {
        values[field.key] = value
      }
    }
    // The map is serialized with JsonSerializer and reparsed into a JSONObject, and the same
    // instance is passed to every createForm call.
    val formJson = JSONObject(JsonSerializer.fromMap(values).toString())
    for ((waypoint, _) in waypointToTaskMap) {
      noteActionsExecutor.createForm(waypoint.taskId, waypoint.id, actionData.taskInventoryId, actionData.actionId,
              formJson, actionData.formGroupUUID, actionData.flowUUID)
    }
  }

  /**
   * The pre-increment makes the first post 1 of fieldCount. postValue may coalesce: if several
   * posts land before the main thread runs, observers see only the latest Progress.
   */
  internal fun reportProgress(progressLiveData: MutableLiveData<FormSubmissionResult>) {
    progressLiveData.postValue(FormSubmissionResult.Progress(++progress, fieldCount))
  }

}
