/*
 * Converts a map of serializable values into Android ContentValues, dispatching each value by its
 * runtime type to the matching typed put.
 */
package evlaria.util

import android.content.ContentValues
import java.io.Serializable

fun Map<String, Serializable?>.toContentValues(): ContentValues {
    val values = ContentValues()

    for (it in this) {
        val key = it.key
        val value = it.value

        values.put(key, value)
    }

    return values
}

/**
 * Null becomes putNull; any other type, such as a Char or a List, throws, so toContentValues fails
 * on the first unsupported entry.
 */
fun ContentValues.put(key: String, value: Serializable?) = when (value) {
    null -> putNull(key)
    is String -> put(key, value)
    is Byte -> put(key, value)
    is Short -> put(key, value)
    is Int -> put(key, value)
    is Long -> put(key, value)
    is Float -> put(key, value)
    is Double -> put(key, value)
    is Boolean -> put(key, value)
    is ByteArray -> put(key, value)
    else ->
        throw Exception("unsupported type - key: $key, value: $value")
}
