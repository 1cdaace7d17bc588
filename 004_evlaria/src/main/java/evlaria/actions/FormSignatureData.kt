/*
 * Pairs a signature bitmap with optional touch points as text.
 */
package evlaria.actions

import android.graphics.Bitmap

data class FormSignatureData (
        val bitmap: Bitmap,
        val touchPoints: String? = null
)
