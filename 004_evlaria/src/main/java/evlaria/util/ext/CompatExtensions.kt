@file:JvmName("CompatExtensions")

package evlaria.util.ext

import android.os.Build

/**
 * Map.putIfAbsent is only available from API 24;
 * on older versions the same result is produced with get/put.
 */
fun <K, V> MutableMap<K, V>.putIfAbsentCompat(key: K, value: V): V? {
    return if (Build.VERSION.SDK_INT >= 24) {
        this.putIfAbsent(key, value)
    } else {
        // Returns the existing value, or the previous value from put (null). A key that maps to
        // null counts as absent.
        this[key] ?: this.put(key, value)
    }
}
