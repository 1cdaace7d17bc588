package evlaria.logging.report

import android.content.Context
import evlaria.account.LoginStateProvider
import evlaria.connection.http.api.LogsReportApi
import evlaria.logging.BringgLog
import evlaria.logging.db.LogFile
import evlaria.logging.db.LogStorageProvider
import evlaria.providers.ShiftStateProvider
import evlaria.storage.kvs.KeyValueStorage
import evlaria.util.Executors
import evlaria.util.TimeUtil

/**
 * Uploads the SDK's log when the server asked for it after the last upload.
 */
class LogsReportSupervisor(
    private val context: Context,
    private val loginStateProvider: LoginStateProvider,
    private val logStorageProvider: LogStorageProvider,
    private val api: LogsReportApi,
    private val storage: KeyValueStorage,
    private val executors: Executors,
    private val shiftStateProvider: ShiftStateProvider
) {
    private val tag = "LogsReportSupervisor"

    fun reportIfNeeded() {
        if (!loginStateProvider.isLoggedIn) {
            return
        }
        executors.network().execute {
            val requestedAt = api.lastLogsRequestedAt?.lastLogsRequestedAt
                ?.let { TimeUtil.getTimeFromServerDateString(it) } ?: 0L
            val lastSentAt = storage.getLong(KEY_LAST_LOGS_SENT_AT)
            BringgLog.info(tag, "logs requested at $requestedAt, last sent at $lastSentAt")
            if (requestedAt > lastSentAt) {
                logStorageProvider.logStorage.createLogFile(context, "onShift=${shiftStateProvider.isOnShift}\r\n") { logFile ->
                    if (logFile != null) {
                        sendLogFile(logFile)
                    }
                }
            }
        }
    }

    fun sendLogFile(logFile: LogFile) {
        executors.network().execute {
            val sent = api.sendLogs(logFile.data)
            BringgLog.info(tag, "log file sent=$sent, size=${logFile.data.size}")
            if (sent) {
                storage.save(KEY_LAST_LOGS_SENT_AT, System.currentTimeMillis())
            }
        }
    }

    companion object {
        const val KEY_LAST_LOGS_SENT_AT = "logs_last_sent_at"
    }
}
