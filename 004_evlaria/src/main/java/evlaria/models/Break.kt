package evlaria.models

import android.content.ContentValues
import android.location.Location
import evlaria.util.TimeUtil
import org.json.JSONObject

/**
 * A planned break of the driver's run: its estimated times, and when and where it really began
 * and ended.
 */
data class Break(
    val id: Long,
    val runId: Long,
    val priority: Int,
    val estimatedStartTime: String?,
    val estimatedEndTime: String?,
    var actualStartTime: String?,
    var actualEndTime: String?,
    var startLat: Double?,
    var startLng: Double?,
    var endLat: Double?,
    var endLng: Double?
) {
    constructor(json: JSONObject) : this(
        json.optLong("id"),
        json.optLong("run_id"),
        json.optInt("priority"),
        json.text("estimated_start_time"),
        json.text("estimated_end_time"),
        json.text("actual_start_time"),
        json.text("actual_end_time"),
        json.number("start_lat"),
        json.number("start_lng"),
        json.number("end_lat"),
        json.number("end_lng")
    )

    val hasStarted: Boolean get() = !actualStartTime.isNullOrEmpty()

    val hasEnded: Boolean get() = !actualEndTime.isNullOrEmpty()

    /** Started and not ended. */
    val isActive: Boolean get() = hasStarted && !hasEnded

    /** Starts the break at the time and place; false when it had already started. */
    fun start(time: Long, location: Location): Boolean {
        if (hasStarted) return false
        actualStartTime = TimeUtil.getDateAsServerFormat(time)
        startLat = location.latitude
        startLng = location.longitude
        return true
    }

    /** Ends the break at the time and place; false when it had not started or already ended. */
    fun end(time: Long, location: Location): Boolean {
        if (!hasStarted || hasEnded) return false
        actualEndTime = TimeUtil.getDateAsServerFormat(time)
        endLat = location.latitude
        endLng = location.longitude
        return true
    }

    /** The row of the Breaks table. */
    fun serializeToDB(): ContentValues = ContentValues().apply {
        put("id", id)
        put("run_id", runId)
        put("priority", priority)
        put("estimated_start_time", estimatedStartTime)
        put("estimated_end_time", estimatedEndTime)
        put("actual_start_time", actualStartTime)
        put("actual_end_time", actualEndTime)
        put("start_lat", startLat)
        put("start_lng", startLng)
        put("end_lat", endLat)
        put("end_lng", endLng)
    }

    private companion object {
        fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key)
        fun JSONObject.number(key: String): Double? = if (isNull(key)) null else optDouble(key)
    }
}
