/*
 * Lists the record kinds that carry JSON and maps JSON table names to them.
 */
package evlaria.storage.db

enum class Models {
    TASK,
    WAYPOINT,
    INVENTORY;

    companion object {
        @JvmStatic
        fun findByDbTable(tableName: String): Models? {
            return when (tableName) {
                "Task_Json" -> TASK
                "Waypoint_Json" -> WAYPOINT
                "Inventory_Json" -> INVENTORY
                else -> null
            }
        }
    }
}
