/*
 * An image captured for a user state action, holding its rule, image type and bitmap, with an
 * optional form group UUID and the action ID.
 */
package evlaria.actions.user_state_action_data

import android.graphics.Bitmap
import evlaria.models.enums.DriverActionRule
import evlaria.models.enums.ImageType

data class UserStateActionImageData(
        val rule: DriverActionRule,
        val imageType: ImageType,
        val bitmap: Bitmap,
        val formGroupUUID: String?,
        val actionId: Long
) : UserStateActionData
