/*
 * Declares the single call for sending a tip on a task waypoint, with optional signature bytes.
 */
package evlaria.connection.http.api

interface PaymentApi {
    fun tip(taskId: Long, waypointId: Long, tip: Float, signatureBytes: ByteArray?)
}
