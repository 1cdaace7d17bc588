/*
 * Tracks per-place statistics for one Wi-Fi access point: how often scans saw it, rolling averages
 * of signal level and scan age, connection counts, and last-seen and last-connected times. An
 * instance is built from a live ScanResult, which it learns at once, or from a database Cursor
 * row, and serializeToDB writes the same columns back under the companion keys. learnScanResult
 * updates the averages before incrementing timesSeen, so the count is the weight of the old
 * average. Equality uses BSSID alone, and the natural order puts the most seen and most recently
 * connected networks first.
 */
package evlaria.models

import android.content.ContentValues
import android.net.wifi.ScanResult
import android.os.SystemClock

import evlaria.logging.BringgLog
import evlaria.util.toContentValues
import evlaria.util.annotations.Mockable
import evlaria.util.ext.float_
import evlaria.util.ext.int_
import evlaria.util.ext.long_
import evlaria.util.ext.string

import java.util.Date

import net.sqlcipher.Cursor

@Mockable
class WifiNetworkScanHistory(
        val placeId: String,
        val sSID: String,
        val bSSID: String) : Comparable<WifiNetworkScanHistory> {

    /**
     * Built from placeId, an underscore and bSSID, so one access point gets a separate id for each
     * place; serializeToDB rebuilds the same string for its ID column.
     */
    val id: String
    var timesSeen: Long = 0
    var avgLevel: Float = 0.toFloat()
    var avgLastSeenTimeDiffMills: Float = 0.toFloat()
    var isConnected: Boolean = false
    var lastConnected: Long = 0
    var timesSeenConnected: Long = 0
    var lastLevel: Int = 0
    /**
     * Wall-clock epoch milliseconds of the latest sighting; null until a scan result or a
     * connection sets it.
     */
    var lastSeen: Long? = null

    init {
        this.id = placeId + "_" + bSSID
    }

    /**
     * Learns this first result, which leaves timesSeen at 1 and each average equal to this scan's
     * value.
     */
    constructor(placeId: String, scanResult: ScanResult) : this(placeId, scanResult.SSID, scanResult.BSSID) {
        learnScanResult(scanResult)
    }

    private fun updateLastSeen(scanResult: ScanResult) {
        // ScanResult.timestamp is microseconds since boot, so it is divided by 1000 and shifted by
        // wall-clock time minus boot time. For example, a wall clock of 1,000,000 ms, 400,000 ms
        // since boot and a timestamp of 390,000,000 µs give 600,000 + 390,000 = 990,000 ms.
        lastSeen = System.currentTimeMillis() - SystemClock.elapsedRealtime() + scanResult.timestamp / 1000
    }


    /**
     * isConnected is not read from the row, so it starts false.
     */
    constructor(cursor: Cursor) : this(cursor.string(PLACE_ID), cursor.string(SSID), cursor.string(BSSID)) {
        timesSeen = cursor.long_(TIMES_SEEN)
        avgLevel = cursor.float_(AVG_LEVEL)
        avgLastSeenTimeDiffMills = cursor.float_(AVG_LAST_SEEN_TIME_DIFF_MILLS)
        lastConnected = cursor.long_(LAST_CONNECTED)
        timesSeenConnected = cursor.long_(TIMES_SEEN_CONNECTED)
        lastLevel = cursor.int_(LAST_LEVEL)
        lastSeen = cursor.long_(LAST_SEEN_TS)
    }

    open fun serializeToDB(): ContentValues {
        return mapOf(
                ID to placeId + "_" + bSSID,
                PLACE_ID to placeId,
                SSID to sSID,
                BSSID to bSSID,
                TIMES_SEEN to timesSeen,
                AVG_LEVEL to avgLevel,
                AVG_LAST_SEEN_TIME_DIFF_MILLS to avgLastSeenTimeDiffMills,
                LAST_CONNECTED to lastConnected,
                TIMES_SEEN_CONNECTED to timesSeenConnected,
                LAST_LEVEL to lastLevel,
                LAST_SEEN_TS to lastSeen
        ).toContentValues()
    }

    final fun learnScanResult(scanResult: ScanResult) {
        // Must run before timesSeen++ so that the old average is weighted by the previous count.
        calculateAvgLevel(scanResult, timesSeen)

        val lastScanCount = timesSeen
        updateLastSeen(scanResult)
        if (lastSeen != null) {
            val lastSeenTimeDiffMills = System.currentTimeMillis() - lastSeen!!
            // Rolling mean of how old each scan was when learned. An average of 2000 ms over 3
            // scans and a new age of 6000 ms give (2000*3 + 6000)/4 = 3000 ms.
            avgLastSeenTimeDiffMills = (avgLastSeenTimeDiffMills * lastScanCount + lastSeenTimeDiffMills) / ((lastScanCount + 1) * 1f)
        }
        timesSeen++
    }

    /**
     * Refreshes only lastSeen and lastLevel; timesSeen and the averages stay unchanged.
     */
    open fun onNetworkSeen(scanResult: ScanResult) {
        updateLastSeen(scanResult)
        lastLevel = scanResult.level
    }

    /**
     * lastScanCount is the weight of the current average. For example, avgLevel -60 over 2 scans
     * and a new level of -72 give (-120 - 72)/3 = -64.
     */
    open fun calculateAvgLevel(scanResult: ScanResult, lastScanCount: Long) {
        try {
            this.lastLevel = scanResult.level
            //rolling average
            avgLevel = (avgLevel * lastScanCount + scanResult.level) / ((lastScanCount + 1) * 1f)
        } catch (e: Throwable) {
            BringgLog.error(TAG,"error calculating avgLevel, avgLevel=$avgLevel, lastScanCount=$lastScanCount")
        }
    }

    /**
     * Connecting counts as a sighting, so lastSeen moves to now; disconnecting only clears the
     * flag and keeps the counters.
     */
    open fun setIsConnected(isConnected: Boolean) {
        this.isConnected = isConnected
        if (isConnected) {
            timesSeenConnected++
            lastConnected = System.currentTimeMillis()
            lastSeen = lastConnected
        }
    }

    /**
     * get the network status for provided time range from now
     *
     * @param timeRangeMillis time range from now
     * @return true if this network has had seen within
     * provided time range or is currently connected.
     * otherwise returns false
     */
    open fun seenWithTimeRange(timeRangeMillis: Long): Boolean {
        if (isConnected)
            return true
        // With no recorded sighting and no current connection, the network counts as unseen for
        // any range.
        if (lastSeen != null) {
            val now = System.currentTimeMillis()
            if (now - lastSeen!! < timeRangeMillis)
                return true
        }
        return false
    }

    open fun hasConnectedWithinTimeRange(timeRangeMillis: Long): Boolean {
        // lastConnected stays 0 until a connection, so a never-connected network passes only if
        // timeRangeMillis exceeds the current epoch time.
        return System.currentTimeMillis() - lastConnected < timeRangeMillis
    }

    /**
     * ScanResult levels are dBm and usually negative. With avgLevel -60 and levelDiffPercent 0.1,
     * minLevel is -66 and maxLevel is -54, and lastLevel must lie strictly between them.
     */
    open fun hasSeenWithinLevelRange(levelDiffPercent: Float): Boolean {
        val minLevel = avgLevel + avgLevel * levelDiffPercent
        val maxLevel = avgLevel * (1f - levelDiffPercent)

        return this.lastLevel > minLevel && this.lastLevel < maxLevel
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("WifiNetworkScanHistory{")
        sb.append("SSID='").append(sSID).append('\'')
        sb.append(", BSSID='").append(bSSID).append('\'')
        sb.append(", timesSeen=").append(timesSeen)
        sb.append(", avgLevel=").append(avgLevel)
        sb.append(", lastLevel=").append(lastLevel)
        sb.append(", avgLastSeenTimeDiffMills=").append(avgLastSeenTimeDiffMills)
        sb.append(", lastSeenTs=").append(if (lastSeen == null) "" else Date(lastSeen!!))
        sb.append(", isConnected=").append(isConnected)
        // The percentage of scans seen while connected, rounded up; a timesSeen of 0 gives NaN or
        // Infinity rather than throwing.
        sb.append(", seenConnectedRatio=").append(Math.ceil(timesSeenConnected.toDouble() / (timesSeen * 1.0) * 100))
        sb.append(", lastConnected=").append(Date(lastConnected))
        sb.append('}')
        return sb.toString()
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        // Equality and hashCode use only bSSID, so the same access point at two places compares
        // equal even though the ids differ.
        if (o == null || javaClass != o.javaClass) return false

        val that = o as WifiNetworkScanHistory?

        return if (bSSID != null) bSSID == that!!.bSSID else that!!.bSSID == null
    }

    override fun hashCode(): Int {
        return bSSID.hashCode()
    }

    override fun compareTo(other: WifiNetworkScanHistory): Int {
        // descending sort
        var cmp = other.timesSeen.compareTo(this.timesSeen)
        if (cmp != 0)
            return cmp

        cmp = other.lastConnected.compareTo(this.lastConnected)
        if (cmp != 0)
            return cmp

        // If either lastSeen is null, this step is skipped instead of ranking the null.
        if (this.lastSeen != null && other.lastSeen != null) {
            cmp = other.lastSeen!!.compareTo(this.lastSeen!!)
            if (cmp != 0)
                return cmp
        }

        // ascending sort
        cmp = this.avgLevel.compareTo(other.avgLevel)
        return if (cmp != 0) cmp else this.bSSID.compareTo(other.bSSID)

    }

    /**
     * Column names shared by the Cursor constructor and serializeToDB.
     */
    companion object {

        private const val TAG = "WifiNetworkScanHistory"

        const val ID = "id"
        const val PLACE_ID = "place_id"
        const val SSID = "SSID"
        const val BSSID = "BSSID"
        const val TIMES_SEEN = "timesSeen"
        const val AVG_LEVEL = "avgLevel"
        const val AVG_LAST_SEEN_TIME_DIFF_MILLS = "avgLastSeenTimeDiffMills"
        const val IS_CONNECTED = "isConnected"
        const val LAST_CONNECTED = "lastConnected"
        const val TIMES_SEEN_CONNECTED = "timesSeenConnected"
        const val LAST_LEVEL = "lastLevel"
        const val LAST_SEEN_TS = "lastSeenTs"
    }

}
