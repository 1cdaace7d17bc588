/*
 * Turns stored log entries into a compressed file in the app cache and returns its URI together
 * with the compressed bytes. The text is the status string, an "ACTION TRACE:" header, one
 * CRLF-terminated line per entry, a blank line and then logcat output. Every call overwrites the
 * same cache file. Failure to create the file, or any IOException, is logged through BringgLog and
 * gives null.
 */
package evlaria.logging.db

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.annotation.VisibleForTesting
import androidx.core.content.FileProvider
import evlaria.logging.BringgLog
import evlaria.logging.logs.LogcatProcessProvider
import evlaria.util.CompressUtil
import evlaria.util.Utils
import evlaria.util.annotations.Mockable
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

@Mockable
open class LogFileGenerator {

    open fun generateLogFile(context: Context, logs: List<LogBringg>, status: String = ""): LogFile? {

        // The status is not followed by a separator, so the header joins its last line unless the
        // status ends with a line break.
        val sb = StringBuilder(status)
        sb.append("ACTION TRACE:\r\n")
        logs.iterator().forEach {
            sb.append(it.log).append("\r\n")
        }

        sb.append("\n")
        sb.append(LogcatProcessProvider().extractLogs())

        var logFile: File? = null
        var uri: Uri?

        try {
            // Returns null when createNewFile reports failure, and the method then reports it and
            // returns null.
            logFile = createLogFile(context)
            if (logFile == null) {
                BringgLog.error("CreateLogFileError", "couldn't create log file")
                return null
            }

            val logData = CompressUtil.compress(sb.toString())
            val output = createFileOutputStream(logFile)
            // use closes the stream even if write throws; the IOException is handled by the catch
            // below.
            output.use { it.write(logData) }

            uri = Uri.fromFile(logFile)
            // From API 24 the plain file URI is replaced by a FileProvider content URI whose
            // authority is the package name plus ".fileProvider".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.packageName + ".fileProvider", logFile)
            }
            return LogFile(uri, logData)
        } catch (ioException: IOException) {
            BringgLog.error("CreateLogFileError", "error creating file, error=${Utils.stackTraceToString(ioException)}")
            return null
        }
    }

    @VisibleForTesting
    @Throws(IOException::class)
    open fun createLogFile(context: Context): File? {
        val cacheDir = context.cacheDir
        val logFile = File(cacheDir.path, "log.gz")
        // The result of delete is ignored; if the file survives, createNewFile returns false and
        // the caller gets null.
        if (logFile.exists()) {
            logFile.delete()
        }
        if (logFile.createNewFile())
            return logFile
        return null
    }

    @VisibleForTesting
    @Throws(FileNotFoundException::class)
    open fun createFileOutputStream(logFile: File): FileOutputStream =
        FileOutputStream(logFile)
}
