/*
 * Column readers by index or by name. optString returns the default when nonEmpty rejects the
 * value. The named readers look up the column index on every call.
 */
package evlaria.util.ext

import android.database.Cursor

fun Cursor.optString(columnIndex: Int, default: String = ""): String {
    val value = getString(columnIndex)
    return if (value.nonEmpty()) value else default
}

fun net.sqlcipher.Cursor.string(colName: String): String = getString(getColumnIndex(colName))
fun net.sqlcipher.Cursor.float_(colName: String): Float =
    getFloat(getColumnIndex(colName))
fun net.sqlcipher.Cursor.long_(colName: String): Long = getLong(getColumnIndex(colName))
fun net.sqlcipher.Cursor.int_(colName: String): Int = getInt(getColumnIndex(colName))
