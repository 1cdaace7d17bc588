/*
 * Declares a callback that receives a route optimization result as raw JSON.
 */
package evlaria.connection.realtime.api

import org.json.JSONObject

interface RouteOptimizationResponseListener {
    fun onRouteOptimizationResult(jsonObject: JSONObject)
}
