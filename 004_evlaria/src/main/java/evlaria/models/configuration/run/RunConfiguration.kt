/*
 * Holds a run's id and GPS location-update settings, parsed from JSON by a factory that logs an
 * error and returns null when either key is missing.
 */
package evlaria.models.configuration.run

import evlaria.logging.BringgLog
import evlaria.models.configuration.LocationUpdateConfiguration
import org.json.JSONObject

data class RunConfiguration (
    val id : Long,
    val gpsConfiguration: LocationUpdateConfiguration
){
    companion object{
        private const val GPS_CONFIGURATION = "gps_configuration"

        fun fromJson(json: JSONObject): RunConfiguration? {
            // Keys are only checked for presence, so a non-numeric id or a non-object GPS value
            // makes the getters throw JSONException.
            return if (json.has("id") && json.has(GPS_CONFIGURATION)) {
                RunConfiguration(
                    json.getLong("id"), LocationUpdateConfiguration(
                        json.getJSONObject(GPS_CONFIGURATION)
                    )
                )
            } else {
                BringgLog.error("RunConfiguration fromJson","error cant parse, json: $json")
                null
            }
        }
    }
}
