/*
 * Null-tolerant string helpers. nonEmpty is the one emptiness rule: it rejects null, blank text
 * and the literal text "null" in any letter case. isNullOrEmpty, ifEmpty, toJson and nonNull all
 * build on that rule.
 */
@file:JvmName("StringExtensions")

package evlaria.util.ext

import evlaria.logging.BringgLog
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import org.json.JSONObject

fun String?.nonEmpty(): Boolean {
    return !isNullOrBlank() && !equals("null", true)
}
fun String?.isNullOrEmpty(): Boolean {
    return !nonEmpty()
}
fun hasEmptyString(vararg strings: String?): Boolean {
    strings.forEach {
        // This uses the standard blank check, so the text "null" does not count as empty here,
        // unlike in nonEmpty.
        if (it.isNullOrBlank()) return true
    }
    return false
}
fun String?.ifEmpty(defaultValue: () -> String) : String {
    return if (nonEmpty()) {
        this!!
    } else {
        defaultValue()
    }
}
fun String.isValidRegex() : Boolean {
    try {
        Pattern.compile(this)
    } catch (e: PatternSyntaxException) {
        BringgLog.error("StringExtensions", "invalid regex: $this")
        return false
    }

    return true
}
fun String?.toJson(defaultValue: JSONObject?): JSONObject? {
    // Non-empty text that is not valid JSON still reaches the JSONObject constructor, which throws
    // JSONException instead of returning the default.
    return if (!isNullOrEmpty()) { JSONObject(this!!) } else { defaultValue }
}
fun String?.toJson(): JSONObject {
    return if (isNullOrEmpty()) JSONObject() else JSONObject(this!!)
}

@JvmOverloads
fun String?.nonNull(defaultValue: String = ""): String {
    return if (nonEmpty()) this!! else defaultValue
}
