/*
 * Holds the schema and the two calls for the Wi-Fi scan history table in an SQLCipher database.
 * Reads return every row of one place, and writes replace a whole row keyed by the ID column.
 * Every call takes the open database from its caller, so opening and closing it stay with the
 * caller.
 */
package evlaria.location.wifi.db

import evlaria.models.WifiNetworkScanHistory
import evlaria.models.WifiNetworkScanHistory.Companion.AVG_LAST_SEEN_TIME_DIFF_MILLS
import evlaria.models.WifiNetworkScanHistory.Companion.AVG_LEVEL
import evlaria.models.WifiNetworkScanHistory.Companion.BSSID
import evlaria.models.WifiNetworkScanHistory.Companion.ID
import evlaria.models.WifiNetworkScanHistory.Companion.LAST_CONNECTED
import evlaria.models.WifiNetworkScanHistory.Companion.LAST_LEVEL
import evlaria.models.WifiNetworkScanHistory.Companion.LAST_SEEN_TS
import evlaria.models.WifiNetworkScanHistory.Companion.PLACE_ID
import evlaria.models.WifiNetworkScanHistory.Companion.SSID
import evlaria.models.WifiNetworkScanHistory.Companion.TIMES_SEEN
import evlaria.models.WifiNetworkScanHistory.Companion.TIMES_SEEN_CONNECTED
import net.sqlcipher.database.SQLiteDatabase

/**
 * The table of the Wi-Fi networks learned at each place, one row per place and network.
 */
object WifiScanDBInfo {
    const val TABLE_NAME = "WifiScanHistory"

    /**
     * IF NOT EXISTS makes the statement harmless to run against a database that already has the
     * table. ID is the only key, so a write replaces an earlier row only when it carries the same
     * ID.
     */
    val createTableSqlCommand =
        "CREATE TABLE IF NOT EXISTS $TABLE_NAME($ID TEXT PRIMARY KEY,$PLACE_ID TEXT,$SSID TEXT,$BSSID TEXT," +
            "$TIMES_SEEN INTEGER,$AVG_LEVEL REAL,$AVG_LAST_SEEN_TIME_DIFF_MILLS REAL,$LAST_CONNECTED INTEGER," +
            "$TIMES_SEEN_CONNECTED INTEGER,$LAST_LEVEL INTEGER,$LAST_SEEN_TS INTEGER)"

    fun getScanHistoryByPlaceId(db: SQLiteDatabase, placeId: String): List<WifiNetworkScanHistory> {
        val result = ArrayList<WifiNetworkScanHistory>()
        // A null column list selects every column for the cursor constructor of
        // WifiNetworkScanHistory to read. use closes the cursor even if building a row throws. A
        // place with no rows gives an empty list.
        db.query(TABLE_NAME, null, "$PLACE_ID=?", arrayOf(placeId), null, null, null).use { cursor ->
            while (cursor.moveToNext()) result.add(WifiNetworkScanHistory(cursor))
        }
        return result
    }

    fun insertOrReplaceScanHistory(db: SQLiteDatabase, scanHistory: WifiNetworkScanHistory) {
        // With CONFLICT_REPLACE, a row with the same ID is deleted and this one inserted, so a
        // network seen again overwrites its whole row rather than merging fields.
        db.insertWithOnConflict(TABLE_NAME, null, scanHistory.serializeToDB(), SQLiteDatabase.CONFLICT_REPLACE)
    }
}
