/*
 * Reads two lists of regex strings, one under "match" and one under "reject", from a non-null JSON
 * object at construction. It serves them through the BarcodeRegexProvider getters.
 */
package evlaria.models.configuration

import evlaria.models.configuration.barcode.BarcodeRegexProvider
import org.json.JSONObject

/**
 * The patterns a scanned barcode must match, and those it must not, from "barcode_regex".
 */
class BarcodeRegex(json: JSONObject) : BarcodeRegexProvider {
    private val match: List<String> = strings(json, "match")
    private val reject: List<String> = strings(json, "reject")

    override fun getBarcodeMatchRegex(): Collection<String> = match

    override fun getBarcodeRejectRegex(): Collection<String> = reject

    private companion object {
        /**
         * A missing array gives an empty list. Otherwise each element is read with optString,
         * keeping order and duplicates.
         */
        fun strings(json: JSONObject, key: String): List<String> =
            json.optJSONArray(key)?.let { array -> (0 until array.length()).map { array.optString(it) } } ?: emptyList()
    }
}
