/*
 * Lists the outcomes a go-offline request reports to its caller.
 */
package evlaria.customer

@Suppress("unused")
enum class DisconnectResult {

    SUCCESS,

    DEVICE_OFFLINE,

    CONFIGURATION_DEMANDS_ACTIONS_NOT_TAKEN_BEFORE_BECOMING_OFFLINE,

    ACTION_REJECTED_BY_REMOTE;

}
