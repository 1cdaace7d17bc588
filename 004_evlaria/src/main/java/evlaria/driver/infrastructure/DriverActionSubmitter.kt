/*
 * Declares how a driver's additions are sent, each scoped by the DriverActionData passed first: a
 * note or an image reports a NoteResult through its ResultCallback, while a form given as a
 * JSONObject returns a LiveData of NoteResult for the caller to observe.
 */
package evlaria.driver.infrastructure

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import evlaria.content.ResultCallback
import evlaria.driver.actions.DriverActionData
import evlaria.driver.model.result.NoteResult
import evlaria.models.enums.ImageType
import org.json.JSONObject

/**
 * Notes, photos, signatures and forms the driver adds to a task, waypoint or item.
 */
interface DriverActionSubmitter {
    fun submitNote(driverActionData: DriverActionData, noteText: String, callback: ResultCallback<NoteResult>)
    fun submitImage(driverActionData: DriverActionData, imageType: ImageType, bitmap: Bitmap, imageDeletionUri: String?,
                    callback: ResultCallback<NoteResult>)
    fun createForm(driverActionData: DriverActionData, jsonObject: JSONObject): LiveData<NoteResult>
}
