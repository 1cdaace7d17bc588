package evlaria.driver.model.result

import evlaria.models.Inventory
import evlaria.models.Waypoint

/**
 * Private constructor: only Success and Error can extend this result.
 */
abstract class FindInventoryResult private constructor(){
    enum class ErrorCode{
        /** the SDK is not authenticated with the servers */
        NOT_LOGGED_IN,

        /** the SDK is not online on the dispatcher */
        NOT_ONLINE,

        /** the searched item wasn't found */
        ITEM_NOT_FOUND,
    }
    /**
     * Maps each waypoint to the inventory found there; one waypoint may hold several items.
     */
    data class Success(val result: Map<Waypoint, Collection<Inventory>>) : FindInventoryResult()
    data class Error(val error: ErrorCode) : FindInventoryResult()
}
