/*
 * Decides whether a scanned barcode is acceptable, using match and reject patterns from an
 * optional provider; with no provider, every barcode passes.
 */
package evlaria.models.configuration.barcode

import evlaria.models.Task
import evlaria.util.annotations.Mockable

@Mockable
class BarcodeValidator(
    private val barcodeRegexProvider: BarcodeRegexProvider?,
) {

    fun isValid(barcode: String): Boolean {
        return barcodeRegexProvider == null || matchesRegexRules(
            barcode,
            barcodeRegexProvider.getBarcodeMatchRegex(),
            barcodeRegexProvider.getBarcodeRejectRegex()
        )
    }

    fun isValid(barcode: String, task: Task): Boolean {
        return barcodeRegexProvider == null || matchesRegexRules(
            barcode,
            barcodeRegexProvider.getBarcodeMatchRegex(task),
            barcodeRegexProvider.getBarcodeRejectRegex(task)
        )
    }

    fun matchesRegexRules(
        barcode: String,
        matchRegex: Collection<String>,
        rejectRegex: Collection<String>,
    ): Boolean {
        // A match pattern only needs to hit a substring, but a reject pattern must match the whole
        // barcode: with reject "\d+", "123" is rejected but "A123" is not. An empty match set
        // accepts anything.
        return (matchRegex.isEmpty() || matchRegex.any { Regex(it).containsMatchIn(barcode) }) && rejectRegex.none {
            Regex(it).matches(
                barcode
            )
        }
    }
}
