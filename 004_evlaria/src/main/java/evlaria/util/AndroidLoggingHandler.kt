/*
 * Bridges java.util.logging into BringgLog: reset replaces every root-logger handler with a given
 * one, and publish maps each record's level to an Android priority, then forwards the message and
 * any attached throwable separately.
 */
package evlaria.util

import android.util.Log
import evlaria.logging.BringgLog
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.LogRecord

/**
 * This utility class forwards messages from java.util.logging
 * to BringgLog.
 */
internal class AndroidLoggingHandler : Handler() {
    companion object {
        @JvmStatic
        fun reset(rootHandler: Handler) {
            // The empty name selects the root logger; removing its existing handlers first leaves
            // the given handler as the only one receiving records.
            val rootLogger = LogManager.getLogManager().getLogger("")
            val handlers = rootLogger.handlers
            for (handler in handlers) {
                rootLogger.removeHandler(handler)
            }
            rootLogger.addHandler(rootHandler)
        }
    }

    override fun close() {}
    override fun flush() {}
    val TAG = "AndroidLoggingHandler"

    override fun publish(record: LogRecord) {
        if (!isLoggable(record)) {
            return
        }
        val level = record.level
        val intValue = level.intValue()
        // Thresholds are checked from highest down, so CONFIG (700, below INFO's 800) and FINE
        // fall to DEBUG, which the when below sends to BringgLog.info.
        val priority = if (intValue >= Level.SEVERE.intValue()) {
            Log.ERROR
        } else if (intValue >= Level.WARNING.intValue()) {
            Log.WARN
        } else if (intValue >= Level.INFO.intValue()) {
            Log.INFO
        } else {
            Log.DEBUG
        }
        val name = record.loggerName ?: TAG
        val message: String? = record.message
        val thrown: Throwable? = record.thrown

        try {
            message?.let {
                when (priority) {
                    Log.WARN -> {
                        BringgLog.warn(name, it)
                    }
                    Log.ERROR -> {
                        BringgLog.error(name, it)
                    }
                    else -> {
                        BringgLog.info(name, it)
                    }
                }
            }

            // The throwable is reported even when the message is null, and any exception thrown by
            // BringgLog is caught and written to logcat instead.
            thrown?.let { BringgLog.nonFatal(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Error logging message.", e)
        }

    }
}
