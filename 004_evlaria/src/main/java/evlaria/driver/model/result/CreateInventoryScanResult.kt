/*
 * Models each outcome of creating an inventory from a scan as a sealed case, so a when over it
 * must handle success, local creation, creation failure and errors.
 */
package evlaria.driver.model.result

import evlaria.content.inventory.CreateInventoryResult
import evlaria.models.Inventory
import evlaria.models.Task

sealed class CreateInventoryScanResult {
  data class Success(val task: Task, val inventory: Inventory) : CreateInventoryScanResult()
  data class LocalInventoryCreated(val inventory: Inventory) : CreateInventoryScanResult()
  /**
   * Carries the error code from CreateInventoryResult, whereas Error uses this class's own
   * ErrorCode below.
   */
  data class InventoryCreationFailed(
    val error: CreateInventoryResult.ErrorCode
  ) : CreateInventoryScanResult()
  data class Error(val error: ErrorCode) : CreateInventoryScanResult()

  enum class ErrorCode {
    NOT_LOGGED_IN,
    NOT_ONLINE,
    TASK_NOT_FOUND,
    ITEM_NOT_FOUND,
    INVALID_SCAN,
  }
}
