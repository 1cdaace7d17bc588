/*
 * Reads signature and customer-sharing settings from a task action item's optional data object,
 * keyed by fixed field names.
 */
package evlaria.util

import evlaria.models.configuration.ShareWithCustomerOptions
import evlaria.models.configuration.TaskAction
import evlaria.models.configuration.TaskActionItem
import evlaria.util.ext.ifEmpty

internal object TaskActionHelper {

    fun getSignatureDisclaimer(taskActionItem: TaskActionItem): String {
        return if (isSignature(taskActionItem)) {
            // Items whose action is not TAKE_SIGNATURE return an empty string without reading
            // data.
            taskActionItem.data?.optString("disclaimer").ifEmpty { "" }
        } else {
            ""
        }
    }

    fun getAllowShareWithCustomerOptions(taskActionItem: TaskActionItem): ShareWithCustomerOptions {
        // optInt falls back to NO's code when the key is absent, but a null data object passes
        // null to fromCode.
        val optInt = taskActionItem.data?.optInt(
            "allow_share_with_customer",
            ShareWithCustomerOptions.NO.code
        )
        return ShareWithCustomerOptions.fromCode(optInt)
    }

    fun isSignature(taskActionItem: TaskActionItem): Boolean {
        return taskActionItem.taskAction == TaskAction.TAKE_SIGNATURE
    }
}
