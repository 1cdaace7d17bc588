/*
 * Declares a polling loop keyed by request type, with start, stop and delayed-scheduling calls.
 * Hooks report when a network request starts, succeeds or fails. Queries tell whether polling is
 * allowed and how much time is left for a server response.
 */
package evlaria.content.polling

internal interface PollingService  {

    fun stopAll()

    fun scheduleDelayedRequest(requestType: PollingRequestType, delay: Long)

    // Pull event loop functions

    fun start(requestType: PollingRequestType, isRegisteredToPushService: Boolean)

    fun stopPolling(requestType: PollingRequestType)

    fun onNetworkRequestSuccess(requestType: PollingRequestType)

    fun onNetworkRequestFailed(requestType: PollingRequestType)

    fun onNetworkRequestStarted(requestType: PollingRequestType)

    fun allowedPolling(requestType: PollingRequestType): Boolean

    fun enoughTimePassedFromLastServerResponse(requestType: PollingRequestType): Boolean

    fun getTimeLeftForGetServerResponse(requestType: PollingRequestType): Long

}
