/*
 * Fans every log call out to a set of registered loggers. register and unregister change the set
 * under its lock and then rebuild an array copy of it. The logging methods loop over that array
 * without locking, so a logger added or removed during a call affects only later calls. The LogTag
 * overloads pass the tag's name as the string tag.
 */
package evlaria.logging

import androidx.annotation.Keep
import evlaria.logging.logger.BringgLogger
import evlaria.logging.logger.LogcatLogger
import evlaria.logging.logger.PersistentLogger

class BringgLog {
    companion object {
        private val registeredLoggers = hashSetOf<BringgLogger>()
        /**
         * Rebuilt after every change so readers never iterate the hash set itself; a call already
         * looping keeps the array it read.
         */
        private var loggerSnapshot: Array<BringgLogger> = emptyArray()

        @JvmStatic
        fun register(logger: BringgLogger) {
            synchronized(registeredLoggers) {
                // A hash set, so registering an equal logger twice leaves one entry and it gets
                // each message once.
                registeredLoggers.add(logger)
                loggerSnapshot = registeredLoggers.toTypedArray()
            }
        }

        @JvmStatic
        fun unregister(logger: BringgLogger) {
            synchronized(registeredLoggers) {
                registeredLoggers.remove(logger)
                loggerSnapshot = registeredLoggers.toTypedArray()
            }
        }

        @JvmStatic
        @Keep
        @Suppress("unused")
        fun enableLogcatLog() {
            // Matches by type, so any LogcatLogger already registered, whatever its instance,
            // makes this call do nothing.
            val hasLogcatLog = registeredLoggers.any { it is LogcatLogger }

            if (!hasLogcatLog) {
                register(LogcatLogger())
            }
        }

        internal fun disablePersistentLog() {
            // filterIsInstance builds a separate list, so unregister can change the set while this
            // loop runs without touching the collection being iterated.
            registeredLoggers.filterIsInstance<PersistentLogger>().forEach {
                unregister(it)
            }
        }

        @JvmStatic
        fun debug(tag: String, message: String) {
            loggerSnapshot.forEach {
                it.debug(tag, message)
            }
        }

        @JvmStatic
        fun info(tag: String, message: String) {
            loggerSnapshot.forEach {
                it.info(tag, message)
            }
        }

        @JvmStatic
        fun info(logTag: LogTag, message: String) {
            info(logTag.name, message)
        }

        @JvmStatic
        fun error(tag: String, message: String?) {
            loggerSnapshot.forEach {
                // Loggers never receive null; a null message arrives as an empty string.
                it.error(tag, message ?: "")
            }
        }

        @JvmStatic
        fun error(logTag: LogTag, message: String?) {
            error(logTag.name, message)
        }

        @JvmStatic
        fun warn(tag: String, message: String) {
            loggerSnapshot.forEach {
                it.warn(tag, message)
            }
        }

        @JvmStatic
        fun nonFatal(tag: String, message: String, throwable: Throwable) {
            loggerSnapshot.forEach {
                it.nonFatal(tag, message, throwable)
            }
        }

        @JvmStatic
        fun nonFatal(throwable: Throwable) {
            loggerSnapshot.forEach {
                it.nonFatal(throwable)
            }
        }
    }
}
