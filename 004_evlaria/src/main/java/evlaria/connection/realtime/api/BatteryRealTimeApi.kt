package evlaria.connection.realtime.api

/**
 * Battery related events which may be fired to real-time server.
 */
interface BatteryRealTimeApi {

    /**
     * Send low battery level event to the real-time server.
     */
    fun sendLowBattery()

    /**
     * Send high battery level event to the real-time server.
     */
    fun sendHighBattery()
}
