/*
 * Defines the FloatingInventory table schema: one column-to-SQL-type map feeds both the exposed
 * column-name array and the CREATE TABLE statement built by createDbTable.
 */
package evlaria.storage.db

object FloatingInventoryDbInfo {

    const val TABLE_NAME = "FloatingInventory"

    /**
     * Entry order here fixes the column order in both derived values; the id column is the only
     * primary key.
     */
    private val columnDefinitions = mapOf(
        BringgSchema.COL_ID to "INTEGER PRIMARY KEY",
        "serial" to "TEXT",
        BringgSchema.COL_QUANTITY to "INTEGER",
        BringgSchema.COL_INVENTORY_ID to "TEXT",
        BringgSchema.COL_SKU to "TEXT",
        BringgSchema.COL_EXTERNAL_ID to "TEXT",
        BringgSchema.COL_NAME to "TEXT",
        "image_url" to "TEXT",
        BringgSchema.COL_PRICE to "REAL",
        BringgSchema.COL_WIDTH to "REAL",
        BringgSchema.COL_HEIGHT to "REAL",
        BringgSchema.COL_LENGTH to "REAL",
        BringgSchema.COL_WEIGHT to "REAL",
    )

    /**
     * mapOf keeps insertion order, so these names line up with the columns of createTableCommand.
     */
    val tableColumnsKeys = columnDefinitions.keys.toTypedArray()

    val createTableCommand =
        "CREATE TABLE IF NOT EXISTS $TABLE_NAME(${createDbTable(columnDefinitions)})"

}
