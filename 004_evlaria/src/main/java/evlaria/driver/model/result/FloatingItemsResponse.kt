/*
 * Sealed result of fetching floating inventory items: either the item collection or one error
 * code, never both.
 */
package evlaria.driver.model.result

import evlaria.models.inventory.FloatingInventoryItem

sealed class FloatingItemsResponse {
  data class Success(val items: Collection<FloatingInventoryItem>) : FloatingItemsResponse()
  data class Error(val error: ErrorCode) : FloatingItemsResponse()

  enum class ErrorCode {
    NOT_LOGGED_IN, NOT_ONLINE, NETWORK_ERROR, SERVER_ERROR;
  }
}
