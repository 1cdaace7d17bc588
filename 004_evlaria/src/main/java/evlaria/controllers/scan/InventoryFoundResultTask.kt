/*
 * Passes the found item to the callback's success method, on whatever thread runs it.
 */
package evlaria.controllers.scan

import evlaria.models.InventoryItem

internal class InventoryFoundResultTask(
    private val callback: ScanCallback,
    private val item: InventoryItem
) : Runnable {
    override fun run() = callback.onScanSuccess(item)
}
