/*
 * Builds a placeholder location at 0,0 and range-checks coordinates. Exactly 0,0 counts as
 * invalid, so an orEmpty() fallback never passes isValid.
 */
@file:JvmName("LocationExtensions")

package evlaria.util.ext

import android.location.Location

fun empty() = Location("").apply {
    latitude = 0.0
    longitude = 0.0
}

fun Location?.orEmpty(): Location = this ?: empty()

val Double?.isValidLat: Boolean
    get() = when {
        this == null -> false
        isNaN() -> false
        // The bounds are inclusive, so -90 and 90 pass, while NaN fails above.
        this < -90 || this > 90 -> false
        else -> true
    }

val Double?.isValidLng: Boolean
    get() = when {
        this == null -> false
        isNaN() -> false
        this < -180 || this > 180 -> false
        else -> true
    }

val Location?.isValid: Boolean
    get() = when {
        this == null -> false
        latitude == 0.0 && longitude == 0.0 -> false
        latitude.isValidLat.not() || longitude.isValidLng.not() -> false
        else -> true
    }

fun isValid(lat: Double, lng: Double): Boolean {
    if (lat == 0.0 && lng == 0.0) {
        return false
    }

    return lat.isValidLat && lng.isValidLng
}
