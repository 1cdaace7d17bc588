package evlaria.customer

import evlaria.models.AppConfiguration

/**
 * Every label is an empty string, so callers get blank text rather than null.
 */
internal class EmptyAppConfiguration: AppConfiguration {
    override val defaultFormButtonLabel: String
        get() = ""

    override val defaultFormTitle: String
        get() = ""

    override val taskCancelOtherTitle: String
        get() = ""
}
