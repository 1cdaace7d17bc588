/*
 * Declares account actions: refreshing the user, and adding a profile image whose upload result
 * arrives as LiveData.
 */
package evlaria.account

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import evlaria.driver.model.result.ImageUploadResult

interface UserAccountActions {
    fun refreshUser()

    fun addProfileImage(bitmap: Bitmap): LiveData<ImageUploadResult>
}
