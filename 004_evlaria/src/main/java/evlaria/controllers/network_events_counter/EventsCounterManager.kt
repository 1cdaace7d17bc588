/*
 * Counts socket events and this app's network bytes during a shift, keeps running totals in
 * key-value storage, and reports them through EventsCounterApi. Each update adds the event count
 * and the bytes used since the last traffic baseline to the stored totals, then moves the baseline
 * forward. The first update also starts an hourly Timer. The timer task and turnOffEventsCounter
 * send the stored totals and then clear them. Nothing is counted unless the feature flag or the
 * stored override preference is on, and the two storage-changing methods are synchronized because
 * the timer thread also calls reportEventsCount.
 */
package evlaria.controllers.network_events_counter

import android.annotation.SuppressLint
import android.net.TrafficStats
import android.os.Process
import androidx.annotation.VisibleForTesting
import evlaria.logging.BringgLog
import evlaria.providers.ConfigProvider
import evlaria.providers.ShiftStateProvider
import evlaria.storage.kvs.KeyValueStorage
import evlaria.util.annotations.Mockable
import java.util.Timer
import java.util.TimerTask

@Mockable
internal open class EventsCounterManager(
    private val configProvider: ConfigProvider,
    private val shiftStateProvider: ShiftStateProvider,
    private val keyValueStorage: KeyValueStorage,
    private val api: EventsCounterApi,
    private val applicationUID: Int
) {
    companion object {
        @SuppressLint("VisibleForTests")
        private const val TAG = "EventsCounterManager"
        @VisibleForTesting
        internal const val PARAM_SOCKET_EVENTS_COUNTER = "socket_events_counter"
        @VisibleForTesting
        internal const val PARAM_SOCKET_EVENTS_PAYLOAD = "socket_events_payload"
        @VisibleForTesting
        internal const val PARAM_SOCKET_EVENTS_START_TIME = "socket_events_start_time"
        @VisibleForTesting
        internal const val PREF_REPORT_DATA_USAGE = "reports_data_usage"
        @VisibleForTesting
        internal const val DEFAULT_FORCE_REPORT_DATA_USAGE = false
        @VisibleForTesting
        internal const val REPORT_INTERVAL_MILLIS = 1000L * 60L * 60L // 1 hour
    }

    private var reportTimer: Timer? = null
    private var rxBytesAtInit: Long = 0
    private var txBytesAtInit: Long = 0
    private var totalRxBytesAtInit: Long = 0
    private var totalTxBytesAtInit: Long = 0
    private var rxPacketsAtInit: Long = 0
    private var txPacketsAtInit: Long = 0
    private val bringgIncomingTrafficKb: Float
    private val bringgOutgoingTrafficKb: Float

    init {
        // Computed before any initTrafficStats() call, so the baselines are still zero here
        bringgIncomingTrafficKb = bringgIncomingTraffic
        bringgOutgoingTrafficKb = bringgOutgoingTraffic
    }

    /**
     * Records the current counters as a baseline so that later traffic reads measure only what
     * happened after this call.
     */
    fun initTrafficStats() {
        rxBytesAtInit = TrafficStats.getUidRxBytes(applicationUID)
        txBytesAtInit = TrafficStats.getUidTxBytes(applicationUID)
        totalRxBytesAtInit = TrafficStats.getTotalRxBytes()
        totalTxBytesAtInit = TrafficStats.getTotalTxBytes()
        rxPacketsAtInit = TrafficStats.getUidRxPackets(applicationUID)
        txPacketsAtInit = TrafficStats.getUidTxPackets(applicationUID)
    }

    /**
     * Cancels the timer first so no timed report can run afterwards, then flushes the remaining
     * totals once if reporting is enabled.
     */
    fun turnOffEventsCounter() {
        stopReportTimer()
        if (isReportingEnabled()) reportEventsCount()
    }

    /**
     * When off shift or with reporting disabled, nothing is counted and the timer stops, but the
     * stored totals stay until the next report.
     */
    fun updateEventsPayload(numOfEvents: Int) {
        if (isReportingEnabled() && shiftStateProvider.isOnShift) {
            doEventsPayloadUpdate(numOfEvents)
        } else {
            stopReportTimer()
        }
    }

    @Synchronized
    fun doEventsPayloadUpdate(numOfEvents: Int) {
        val startTime = keyValueStorage.getLong(PARAM_SOCKET_EVENTS_START_TIME)
        val eventsCounter = keyValueStorage.getLong(PARAM_SOCKET_EVENTS_COUNTER)
        var payload = keyValueStorage.getLong(PARAM_SOCKET_EVENTS_PAYLOAD)

        // A start time of 0 marks no open window, so any leftover totals are reported and cleared
        // before the new start time is saved.
        if (startTime == 0L) {
            reportEventsCount()
            keyValueStorage.save(PARAM_SOCKET_EVENTS_START_TIME, System.currentTimeMillis())
        }

        // For example, a stored payload of 5000 plus 2048 bytes since the baseline saves 7048;
        // resetting the baseline afterwards keeps those 2048 bytes from being counted again.
        val trafficDataUsage = allTrafficStats
        val totalDataUsage = payload + trafficDataUsage
        initTrafficStats()

        keyValueStorage.save(PARAM_SOCKET_EVENTS_COUNTER, eventsCounter + numOfEvents)
        keyValueStorage.save(PARAM_SOCKET_EVENTS_PAYLOAD, totalDataUsage)

        // The timer is created only once and stays until stopReportTimer clears the field.
        if (reportTimer == null) {
            reportTimer = Timer()
            reportTimer?.schedule(
                ReportTimerTask(this),
                REPORT_INTERVAL_MILLIS,
                REPORT_INTERVAL_MILLIS
            ) ?: BringgLog.nonFatal("network report", "failed to schedule", Exception())
        }
    }

    /**
     * Clearing the field lets the next update build a new Timer, because a cancelled
     * java.util.Timer cannot schedule tasks again.
     */
    fun stopReportTimer() {
        reportTimer?.let {
            it.cancel()
            reportTimer = null

        }
    }

    @Synchronized
    fun reportEventsCount() {
        val eventsCounter = keyValueStorage.getLong(PARAM_SOCKET_EVENTS_COUNTER)
        val eventsPayload = keyValueStorage.getLong(PARAM_SOCKET_EVENTS_PAYLOAD)
        var startTime = keyValueStorage.getLong(PARAM_SOCKET_EVENTS_START_TIME)
        BringgLog.debug(TAG, "reportEvents: payload " + eventsPayload / 1024 + " kb; events: $eventsCounter")
        // A window with no events or no payload is not sent, but the keys below are still removed,
        // so its partial totals are dropped.
        if (eventsCounter > 0 && eventsPayload > 0) {
            // A missing start time is set to now, so the reported window starts at almost the same
            // moment it ends.
            if (startTime == 0L) startTime = System.currentTimeMillis()
            api.reportEventsCount(eventsCounter, eventsPayload, startTime, System.currentTimeMillis())
        }
        keyValueStorage.remove(PARAM_SOCKET_EVENTS_COUNTER)
        keyValueStorage.remove(PARAM_SOCKET_EVENTS_PAYLOAD)
        keyValueStorage.remove(PARAM_SOCKET_EVENTS_START_TIME)
    }

    /**
     * Returns only this process's received plus sent bytes since the baseline, for example 3000
     * plus 1000 gives 4000; the device totals and packet counts are only logged.
     */
    val allTrafficStats: Long
        get() {
            val currentUid = Process.myUid()
            val uidRxBytes = TrafficStats.getUidRxBytes(currentUid) - rxBytesAtInit
            val uidTxBytes = TrafficStats.getUidTxBytes(currentUid) - txBytesAtInit
            val uidTotalByte = uidRxBytes + uidTxBytes

            val totalByte =
                    TrafficStats.getTotalRxBytes() - totalRxBytesAtInit + TrafficStats.getTotalTxBytes() - totalTxBytesAtInit

            val uidRxPackets: Long = TrafficStats.getUidRxPackets(currentUid) - rxPacketsAtInit
            val uidTxPackets: Long = TrafficStats.getUidTxPackets(currentUid) - txPacketsAtInit
            val totalPacket = uidRxPackets + uidTxPackets
            BringgLog.debug(TAG, "Total traffic = " + (totalByte / 1024).toString() + " kb")
            BringgLog.debug(TAG, "Bringg traffic = " + (uidTotalByte / 1024).toString() + " kb")
            BringgLog.debug(TAG, "Bringg packets = $totalPacket")

            return uidTotalByte
        }

    private val bringgIncomingTraffic: Float
        get() {
            val uidRxBytes: Long = TrafficStats.getUidRxBytes(Process.myUid()) - rxBytesAtInit
            // Float division by 1024, so 2048 bytes gives 2.0 KB.
            return uidRxBytes / 1024.0f
        }

    private val bringgOutgoingTraffic: Float
        get() {
            val uidTxBytes: Long = TrafficStats.getUidTxBytes(Process.myUid()) - txBytesAtInit
            return uidTxBytes / 1024.0f
        }

    /**
     * Returns the value captured at construction, not a fresh reading.
     */
    val bringgIncomingTrafficInKB: Float
        get() = bringgIncomingTrafficKb

    val bringgOutgoingTrafficInKB: Float
        get() = bringgOutgoingTrafficKb

    @VisibleForTesting
    fun isReportingEnabled(): Boolean {
        return configProvider.configuration.featureFlags.isEventsCounterEnabled() ||
                keyValueStorage.getBoolean(PREF_REPORT_DATA_USAGE, DEFAULT_FORCE_REPORT_DATA_USAGE)
    }

    @Mockable
    internal open class ReportTimerTask(
        val eventsCounterManager: EventsCounterManager
    ) : TimerTask() {
        override fun run() {
            if (eventsCounterManager.isReportingEnabled()) {
                if (eventsCounterManager.shiftStateProvider.isOnShift) {
                    eventsCounterManager.reportEventsCount()
                } else {
                    BringgLog.nonFatal(
                        "network report", "timer fired when user is already off shift",
                            Exception()
                    )
                    // This cancels only this task; stopReportTimer then cancels the Timer itself
                    // and clears the field.
                    cancel()
                    eventsCounterManager.stopReportTimer()
                }
            } else {
                BringgLog.debug(TAG, "feature flag turned off - stopped reporting")
                cancel()
                eventsCounterManager.stopReportTimer()
            }
        }
    }
}
