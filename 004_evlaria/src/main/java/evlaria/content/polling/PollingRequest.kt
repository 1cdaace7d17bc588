/*
 * Pairs a polling request type with its polling interval.
 */
package evlaria.content.polling

internal class PollingRequest(val requestType: PollingRequestType,
                              val pollingInterval: Long)
