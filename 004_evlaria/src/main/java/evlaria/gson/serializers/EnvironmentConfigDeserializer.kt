/*
 * Builds an EnvironmentConfig by printing the Gson element back to text and parsing it with
 * org.json's JSONObject. Any failure is logged and turned into a null result.
 */
package evlaria.gson.serializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import evlaria.connection.http.models.EnvironmentConfig
import evlaria.logging.BringgLog
import org.json.JSONObject
import java.lang.reflect.Type

internal class EnvironmentConfigDeserializer : JsonDeserializer<EnvironmentConfig> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): EnvironmentConfig? = try {
        // A null element becomes "", which JSONObject rejects, so it lands in the catch and
        // returns null.
        EnvironmentConfig(JSONObject(json?.toString() ?: ""))
    } catch (e: Exception) {
        BringgLog.error("EnvironmentConfigDeserializer", "deserialize: ${e.message}")
        null
    }
}
