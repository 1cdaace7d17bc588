/*
 * Declares the single call that sends one counting window: the event count, the payload bytes, and
 * the window's start and end times.
 */
package evlaria.controllers.network_events_counter

internal interface EventsCounterApi {

    fun reportEventsCount(
        socketEventsCount: Long,
        socketEventsPayload: Long,
        socketEventsStartedTime: Long,
        socketEventsEndedTime: Long
    )
}
