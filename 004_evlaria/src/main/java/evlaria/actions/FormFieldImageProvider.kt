/*
 * Supplies a form field's bitmap and note, each possibly null.
 */
package evlaria.actions

import android.graphics.Bitmap

interface FormFieldImageProvider {

    fun getBitmap(): Bitmap?
    fun getNote(): String?
}
