/*
 * Supplies an AppConfiguration that returns an empty string for each of its three labels.
 */
package evlaria.customer

import evlaria.models.AppConfiguration

internal class EmptyAppConfiguration: AppConfiguration {
    override fun getDefaultFormButtonLabel(): String = ""

    override fun getDefaultFormTitle(): String = ""

    override fun getTaskCancelOtherTitle(): String = ""
}
