package evlaria.content.inventory

import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.logging.BringgLog
import evlaria.models.InventoryItem
import evlaria.models.Scan
import org.json.JSONObject

/**
 * The server's answer to a scan: the item it counted the scan for ("task_inventory") goes to the
 * integrator; a refusal is logged.
 */
class InventoryScanCallback(
    private val scan: Scan,
    private val integrator: InventoryScanIntegrator
) : ResponseCallback {

    override fun onSuccess(responseDataJson: JSONObject?) {
        val itemJson = responseDataJson?.optJSONObject("task_inventory")
        if (itemJson == null) {
            BringgLog.info(TAG, "scan sent, no inventory in the response, scan=$scan")
            return
        }
        integrator.handleInventoryScanResponse(scan, InventoryItem(itemJson))
    }

    override fun onError(requestCode: Int, errorCode: Int, errorMessage: String?) {
        BringgLog.error(TAG, "scan failed, scan=$scan, requestCode=$requestCode, errorCode=$errorCode, message=$errorMessage")
    }

    private companion object {
        const val TAG = "InventoryScanCallback"
    }
}
