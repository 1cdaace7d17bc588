/*
 * Defines the Runs table schema from a column map, and holds the shared createDbTable helper that
 * turns such maps into the column list of a CREATE TABLE statement.
 */
package evlaria.storage.db

object RunDbInfo {

    const val RUNS_TABLE_NAME = "Runs"

    private val columnDefinitions = mapOf(
        BringgSchema.COL_ID to "INTEGER PRIMARY KEY",
        "uuid" to "TEXT",
        "planned_route_id" to "INTEGER",
        "planned_route_title" to "TEXT",
        "planned_route_external_id" to "TEXT",
        "start_time" to "TEXT",
        "end_time" to "TEXT",
        "scheduled_start_time" to "TEXT",
        "scheduled_end_time" to "TEXT",
        "run_configuration_id" to "INTEGER"
    )

    val runsTableColumnsKeys = columnDefinitions.keys.toTypedArray()

    /**
     * IF NOT EXISTS lets this run when the table already exists without raising an error.
     */
    val createRunsTableSqlCommand =
        "CREATE TABLE IF NOT EXISTS $RUNS_TABLE_NAME(${createDbTable(columnDefinitions)})"

}

/**
 * Appends each entry as "name type, " and then removes the trailing separator, so {id: INTEGER
 * PRIMARY KEY, uuid: TEXT} gives "id INTEGER PRIMARY KEY, uuid TEXT"; an empty map gives an empty
 * string.
 */
fun createDbTable(tableColumns: Map<String, String>): String {
    val stringBuilder = StringBuilder()
    tableColumns.forEach { (name, type) -> stringBuilder.append("$name $type, ") }

    return stringBuilder.removeSuffix(", ").toString()
}
