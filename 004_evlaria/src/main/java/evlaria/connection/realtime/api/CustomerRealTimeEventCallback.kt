/*
 * Adds task removal and raw-JSON task update events to the real-time callback.
 */
package evlaria.connection.realtime.api

import org.json.JSONObject

interface CustomerRealTimeEventCallback : RealTimeEventCallback {
    fun onTaskRemoved(taskId: Long)
    fun onTaskUpdated(args: JSONObject)
}
