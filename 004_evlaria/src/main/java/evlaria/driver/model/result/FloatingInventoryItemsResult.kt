/*
 * Carries floating inventory items plus an optional error; success holds exactly when error is
 * null.
 */
package evlaria.driver.model.result

import evlaria.models.inventory.FloatingInventoryItem

data class FloatingInventoryItemsResult(
    val items: Collection<FloatingInventoryItem>,
    val error: Error? = null
) {

    val success get() = error == null

    /**
     * Error-only results carry an empty list.
     */
    constructor(error: Error) : this(listOf(), error)

    enum class Error {
        NOT_LOGGED_IN, NOT_ONLINE, NETWORK_ERROR
    }
}
