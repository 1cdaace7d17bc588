/*
 * Holds one shared Gson instance set up with the custom adapters, plus helpers that send objects,
 * strings and org.json JSONObjects through it. Each helper returns either Gson's JsonObject tree
 * or a typed model. Moves between org.json and Gson always go through text: the source is printed
 * with toString and then parsed again.
 */
package evlaria.gson.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import evlaria.gson.serializers.AddressTypeSerializer
import evlaria.gson.serializers.DoubleTypeAdapter
import evlaria.gson.serializers.IntTypeAdapter
import evlaria.gson.serializers.LongTypeAdapter
import evlaria.gson.serializers.StringTypeAdapter
import evlaria.models.enums.AddressType
import evlaria.util.ext.isNullOrEmpty
import org.json.JSONObject
import java.lang.reflect.Type

internal object GsonUtil {
    @JvmStatic
    val gson: Gson = GsonBuilder()
        .disableHtmlEscaping()
        .registerTypeAdapter(
            AddressType::class.java,
            AddressTypeSerializer(),
        )
        .registerTypeAdapter(
            String::class.java,
            StringTypeAdapter(),
        )
        .registerTypeAdapter(
            Long::class.javaPrimitiveType,
            LongTypeAdapter(),
        )
        .registerTypeAdapter(
            Double::class.javaPrimitiveType,
            DoubleTypeAdapter(),
        )
        .registerTypeAdapter(
            Int::class.javaPrimitiveType,
            IntTypeAdapter(),
        )
        .create()

    @JvmStatic
    fun parseToJson(any: Any): JsonObject =
        JsonParser.parseString(gson.toJson(any)).asJsonObject

    @JvmStatic
    fun fromStringOrNew(json: String?): JsonObject =
        json.isNullOrEmpty()
            .takeIf { it }
            ?.let { JsonObject() }
            ?: JsonParser.parseString(json).asJsonObject

    @JvmStatic
    fun toJson(jsonObject: JSONObject): JsonObject = fromStringOrNew(jsonObject.toString())

    fun <T> fromJson(string: String, clazz: Class<T>): T = gson.fromJson(string, clazz)
    fun <T> fromJson(json: String, typeOfT: Type): T = gson.fromJson(json, typeOfT)
    fun <T> fromJson(json: JsonElement?, clazz: Class<T>): T? = gson.fromJson(json, clazz)

    fun <T> fromJson(json: JSONObject?, clazz: Class<T>): T? {
        // A null JSONObject passes null text, and Gson returns null for that.
        return gson.fromJson(json?.toString(), clazz)
    }
}
