/*
 * Reads the fields of a way point update event from a JSONObject once, at construction. Missing
 * keys give 0, an empty string or false instead of failing. Equality and hashCode come only from
 * the wrapped jsonObject, because it is the only constructor property.
 */
package evlaria.models

import org.json.JSONObject

data class WayPointUpdatedDataFromEvent(val jsonObject: JSONObject){
    val taskId: Long = jsonObject.optLong("task_id")
    val wayPointId: Long = jsonObject.optLong("way_point_id")
    val userId: Long = jsonObject.optLong("user_id")
    val address: String = jsonObject.optString("address")
    /**
     * An absent or non-numeric value falls back to 0.0, so a point at 0,0 cannot be told apart
     * from missing coordinates.
     */
    val lat: Double = jsonObject.optDouble("lat", 0.0)
    val lng: Double = jsonObject.optDouble("lng", 0.0)
    val scheduledAt: String = jsonObject.optString("scheduled_at")
    val noEarlierThan: String = jsonObject.optString("no_earlier_than")
    val noLaterThan: String = jsonObject.optString("no_later_than")
    val eta: String = jsonObject.optString("eta")
    val hasToLeaveBy: String = jsonObject.optString("has_to_leave_by")
    val findMe: Boolean = jsonObject.optBoolean("find_me")
}
