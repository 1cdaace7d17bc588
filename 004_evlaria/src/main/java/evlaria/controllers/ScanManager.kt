package evlaria.controllers

import evlaria.controllers.scan.InventoryScanOptions
import evlaria.models.InventoryItem

/**
 * Matches a scanned code to inventory items: against the code assigned to the item when it has
 * one, else its own scan string; equal, equal ignoring case, or (for partial codes) ending with
 * the scanned code.
 */
object ScanManager {

    private fun codeOf(item: InventoryItem): String? =
        item.assignedScanString?.takeIf { it.isNotEmpty() } ?: item.scanString.takeIf { it.isNotEmpty() }

    private fun matches(options: InventoryScanOptions, scanString: String, code: String): Boolean {
        if (code.equals(scanString, ignoreCase = options.allowIgnoreCaseMatch)) {
            return true
        }
        return options.allowPartialScanMatching && scanString.length >= options.minRequiredScanCodeLength &&
                code.endsWith(scanString, ignoreCase = options.allowIgnoreCaseMatch)
    }

    /** Whether the scanned code matches the item. */
    @JvmStatic
    fun matches(item: InventoryItem, options: InventoryScanOptions, scanString: String): Boolean =
        scanString.isNotEmpty() && codeOf(item)?.let { matches(options, scanString, it) } == true

    private fun matching(options: InventoryScanOptions, scanString: String, items: List<InventoryItem>): List<InventoryItem> =
        items.filter { matches(it, options, scanString) }

    /** The first item the code matches, an exact match before a partial one. */
    @JvmStatic
    fun findScannedInventory(options: InventoryScanOptions, scanString: String, items: List<InventoryItem>): InventoryItem? {
        val found = matching(options, scanString, items)
        return found.firstOrNull { codeOf(it).equals(scanString, ignoreCase = options.allowIgnoreCaseMatch) } ?: found.firstOrNull()
    }

    /**
     * 0 when the code singles out at most one item (by distinct item code); otherwise a length
     * one digit longer than the scanned code.
     */
    @JvmStatic
    fun getMinDigitsForUniqueness(options: InventoryScanOptions, scanString: String, items: List<InventoryItem>): Int {
        val codes = matching(options, scanString, items).mapNotNull { codeOf(it) }.toSet()
        return if (codes.size > 1) scanString.length + 1 else 0
    }
}
