package evlaria.content

import evlaria.connection.realtime.api.RealTimeEventCallback
import evlaria.logging.BringgLog
import org.json.JSONObject

/**
 * The host-level realtime events the SDK has no host app to hand to: they are logged.
 */
class SdkRealtimeEventHandler : RealTimeEventCallback {
    private val tag = "SdkRealtimeEventHandler"

    override fun onTasksReadyToExecute() {
        BringgLog.info(tag, "tasks ready to execute")
    }

    override fun onRouteOptimizationResult(data: JSONObject?) {
        BringgLog.info(tag, "route optimization result=$data")
    }

    override fun onShareLogsRequest() {
        BringgLog.info(tag, "share logs requested")
    }
}
