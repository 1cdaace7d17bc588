/*
 * Reads the device locale and language from the resource configuration and starts the phone dialer
 * for a number. Both dial helpers go through dialInternal, which starts a tel: intent in a new
 * task and returns true or false instead of throwing. dialEmergency tries the emergency dialer
 * action first and falls back to the plain dial action.
 */
@file:JvmName("ContextExtensions")

package evlaria.util.ext

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import evlaria.logging.BringgLog

import java.util.Locale

val TAG: String
    get() = "ContextExtensions"

/**
 * From N the first entry of the locale list is used.
 */
val Context.locale: Locale
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) resources.configuration.locales[0]
    else resources.configuration.locale

val Context.language: String
    get() = locale.language ?: ""

fun Context.dial(number: String): Boolean = dialInternal(
    Intent.ACTION_DIAL, number
)

/**
 * The function is intended to be used to dial emergency numbers.
 * Falls back to dial() if the emergency dialer can't be started.
 */
fun Context.dialEmergency(number: String): Boolean {
    var result = dialInternal("com.android.phone.EmergencyDialer.DIAL", number)
    if (result == false) {
        result = dial(number)
    }
    return result
}

fun Context.dialInternal(action: String, number: String) = try {
    Intent(action)
        .apply {
            flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION
            data = Uri.parse("tel:$number")
        }
        .also { startActivity(it) }

    true
} catch (exception: Exception) {
    BringgLog.error(TAG, "dialInternal() failed with: action = [$action], number = [$number] (${exception.message})")
    false
}
