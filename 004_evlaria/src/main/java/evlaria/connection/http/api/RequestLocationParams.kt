/*
 * Adds the device's last known location to an outgoing JSON request payload, changing the payload
 * in place. It writes the coordinates twice: once as a nested object and once as top-level keys.
 */
package evlaria.connection.http.api

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import evlaria.controllers.LastLocationProvider
import evlaria.util.annotations.Mockable
import evlaria.util.ext.putIfAbsent

@Mockable
internal class RequestLocationParams(private val locationProvider: LastLocationProvider) {

    /**
     * Only JSON objects can take extra keys, so arrays, primitives and nulls pass through
     * untouched.
     */
    fun addLocation(jsonElement: JsonElement) {
        if (!jsonElement.isJsonObject) {
            return
        }
        // With no known location the payload is left exactly as it was.
        val location = locationProvider.lastLocation ?: return
        val payloadObject = jsonElement.asJsonObject

        // nested location object
        val locationObject = JsonObject().apply {
            addProperty("lat", location.latitude)
            addProperty("lng", location.longitude)
            addProperty("accuracy", location.accuracy)
            addProperty("time", location.time)
        }
        // Gson's add replaces any existing "location" member, so this nested object always
        // reflects the provider's current value.
        payloadObject.add("location", locationObject)

        // top-level location keys, kept when already present
        payloadObject.putIfAbsent("lat", location.latitude)
        payloadObject.putIfAbsent("lng", location.longitude)
        // The original_* keys start as the same coordinates as lat and lng.
        payloadObject.putIfAbsent("original_lat", location.latitude)
        payloadObject.putIfAbsent("original_lng", location.longitude)
        payloadObject.putIfAbsent("accuracy", location.accuracy)
    }
}
