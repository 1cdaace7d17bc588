/*
 * Null-tolerant lookups and conversions across org.json and Gson types. Missing keys give an empty
 * string or null, not an exception, and conversion between the two libraries goes through the JSON
 * text.
 */
@file:JvmName("JSONObjectExtensions")

package evlaria.util.ext

import androidx.annotation.VisibleForTesting

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import org.json.JSONArray
import org.json.JSONObject

fun JsonObject?.isNullOrEmpty(): Boolean =
    this == null || isJsonNull || entrySet().isEmpty()

/**
 * Returns the value of the first key that matches without regard to case, in key iteration order,
 * or "" when no key matches.
 */
fun JSONObject.optStringIgnoreCase(name: String): String {
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        if (key.equals(name, ignoreCase = true)) {
            return getString(key)
        }
    }
    return ""
}

fun JSONObject.optStringIgnoreNull(name: String): String {
    val value = optString(name)
    return if (value.isNullOrEmpty()) {
        ""
    } else {
        value
    }
}

fun JSONObject.getStringOrNull(name: String): String? = if (hasNotNullString(name)) getString(name) else null
fun JSONObject.getIntOrNull(name: String): Int? = if (hasNotNullString(name)) getInt(name) else null

/**
 * A key counts as absent when it is missing or when its value prints as null in any case, so
 * JSONObject.NULL and the string "null" are both rejected.
 */
@VisibleForTesting
fun JSONObject.hasNotNullString(name: String): Boolean {
    return when {
        !has(name) -> false
        "null".equals(get(name).toString(), ignoreCase = true) -> false
        else -> true
    }
}


fun JSONArray.toJSONObjectList(): List<JSONObject> {
    val items = mutableListOf<JSONObject>()
    for (i in 0 until length()) {
        // Elements that are not objects are dropped, so the list can be shorter than the array.
        items.add(optJSONObject(i) ?: continue)
    }

    return items
}

fun JSONArray.toStringList(): List<String> {
    val items = ArrayList<String>(length())
    for (i in 0 until length()) {
        items.add(optString(i))
    }

    return items
}

fun JSONObject?.stringify(): String {
    return try {
        this?.toString() ?: "null"
    } catch (ex: Exception) {
        ""
    }
}

fun Collection<JsonElement>?.toJsonArray(): JsonArray {
    return JsonArray().apply {
        this@toJsonArray.orEmpty().forEach { element -> add(element) }
    }
}

fun JsonObject?.toJSONObject(): JSONObject? {
    return try {
        // Returns null for a null receiver and also when the text fails to parse.
        this?.let { JSONObject(toString()) }
    } catch (exception: Exception) {
        null
    }
}

fun JsonObject.putIfAbsent(name: String, value: Number) {
    if (!has(name)) addProperty(name, value)
}
