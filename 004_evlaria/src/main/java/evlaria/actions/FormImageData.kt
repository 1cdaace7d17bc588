/*
 * Wraps a collection of image URIs as a value type.
 */
package evlaria.actions

import android.net.Uri

data class FormImageData (
  val images: Collection<Uri>
)
