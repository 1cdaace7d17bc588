/*
 * Reports the newly created item to the caller as a success when run; the creation closure posts
 * it to the main thread.
 */
package evlaria.controllers.scan

import evlaria.content.ResultCallback
import evlaria.driver.model.result.InventoryScanResult
import evlaria.models.InventoryItem

internal class InventoryCreatedResultTask(
    private val callback: ResultCallback<InventoryScanResult>,
    private val item: InventoryItem
) : Runnable {
    override fun run() = callback.onResult(InventoryScanResult.Success(item))
}
