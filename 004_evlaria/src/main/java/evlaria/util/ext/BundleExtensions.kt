/*
 * Copies a map's values into a Bundle, using the typed putter that matches each value's runtime
 * type. A null map adds nothing, and entries whose value is null are skipped.
 */
package evlaria.util.ext

import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable

import java.io.Serializable

fun <T: Any> Bundle.putMap(map: Map<String, T?>?) {
    map?.forEach { (key, value) ->
        value ?: return@forEach

        // The first matching branch wins, so a String matches CharSequence and is stored with
        // putCharSequence. Any other type is stored as its toString().
        when (value) {
            is IBinder -> putBinder(key, value)
            is Boolean -> putBoolean(key, value)
            is Bundle -> putBundle(key, value)
            is Byte -> putByte(key, value)
            is Char -> putChar(key, value)
            is CharSequence -> putCharSequence(key, value)
            is Double -> putDouble(key, value)
            is Float -> putFloat(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Parcelable -> putParcelable(key, value)
            is Short -> putShort(key, value)
            is String -> putString(key, value)
            is Serializable -> putSerializable(key, value)
            is Enum<*> -> putString(key, value.name)
            else -> putString(key, value.toString())
        }
    }
}
