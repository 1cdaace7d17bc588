/*
 * Holds the matching settings given to inventory scan calls, defaulting to case-sensitive,
 * whole-code matching with a zero minimum length.
 */
package evlaria.controllers.scan

import evlaria.models.configuration.ScanConfiguration

/**
 * Inventory Scan Options
 */
data class InventoryScanOptions(
    val allowIgnoreCaseMatch: Boolean = false,
    val allowPartialScanMatching: Boolean = false,
    val minRequiredScanCodeLength: Int = 0
) {

    /**
     * Builds options from a scan configuration, passing its case, partial-match and minimum-length
     * settings in constructor order.
     */
    constructor(scanConfig: ScanConfiguration) : this(
        scanConfig.isAllowCaseInsensitiveScan,
        scanConfig.isAllowPartialScanCode,
        scanConfig.minRequiredScanCodeLength
    )
}
