/*
 * Declares the note operations on task waypoints: uploading images, saving, adding and removing
 * notes, clearing device images, marking questions and actions done, and submitting forms. Most
 * operations report through a ResultCallback<NoteResult>. Form submission instead returns a
 * LiveData<NoteResult>. The gallery and media-storage deletions and the two mark-done methods
 * return nothing.
 */
package evlaria.tasks

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import evlaria.actions.ActionData
import evlaria.content.ResultCallback
import evlaria.driver.model.result.NoteResult
import evlaria.models.NoteData
import evlaria.models.enums.ImageType
import org.json.JSONObject

interface NoteActions {

    fun submitImage(
        actionData: ActionData,
        imageType: ImageType,
        bitmap: Bitmap,
        creator: String,
        imageDeletionUri: String?,
        formFieldName: String?,
        callback: ResultCallback<NoteResult>,
    )

    fun saveNote(
        noteData: NoteData,
        taskId: Long,
        callback: ResultCallback<NoteResult>
    )

    fun removeNote(taskId: Long, wayPointId: Long, noteId: Long, callback: ResultCallback<NoteResult>)
    fun deleteImageFromGallery(photoPath: String?)
    fun deleteImagesFromMediaStorage(selection: String?, selectionArgs: Array<String>?)
    fun submitNote(actionData: ActionData, noteText: String, authorName: String, callback: ResultCallback<NoteResult>)
    fun markDoneQuestion(actionData: ActionData)
    fun markDoneAction(actionData: ActionData)
    /**
     * Unlike the other note operations, the outcome comes back as a LiveData rather than through a
     * callback.
     */
    fun createForm(
        taskId: Long,
        waypointId: Long,
        taskInventoryId: Long,
        actionId: Long,
        jsonObject: JSONObject,
        formGroupUUID: String?,
        flowUUID: String?
    ): LiveData<NoteResult>

}
