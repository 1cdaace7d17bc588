package evlaria.content.floating_inventory

import com.google.gson.annotations.SerializedName
import evlaria.models.scan.ScanData

/**
 * The body of a floating inventory scan request.
 */
data class ScanRequestData(
    @SerializedName("scan_string") val scanString: String,
    @SerializedName("manual") val isManual: Boolean
) {
    constructor(scanData: ScanData) : this(scanData.scanString, scanData.isManual)
}
