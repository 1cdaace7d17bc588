/*
 * Exposes read-only user and device state: subscription, connectivity, authentication, shift,
 * battery and last event time.
 */
package evlaria.content.polling

interface PollingUserStateProvider {

    val isSubscribed: Boolean

    val isConnectionStatusOnline: Boolean

    val isAuthenticated: Boolean

    val isOnShift: Boolean

    val isLowBattery: Boolean

    val lastEventTime: Long
}
