/*
 * Describes an idle or parking start or stop reported by a sensor, shaped for Gson so that fields
 * and enum constants serialize under snake_case names such as stop_parking. The timestamp defaults
 * to construction time in milliseconds.
 */
package evlaria.analytics.events

import com.google.gson.annotations.SerializedName
import evlaria.util.annotations.Mockable

@Mockable
data class LocationEvent(
    @SerializedName("location_event_type")
    val locationEventType: Type,

    @SerializedName("type")
    val sensorType: String,

    @SerializedName("timestamp")
    val timestamp: Long = System.currentTimeMillis()
) {
    enum class Type {
        @SerializedName("start_idle")
        START_IDLE,
        @SerializedName("stop_idle")
        STOP_IDLE,
        @SerializedName("start_parking")
        START_PARKING,
        @SerializedName("stop_parking")
        STOP_PARKING
    }
}
