/*
 * Checks connectivity by running the system ping binary once against the host named in the current
 * configuration. Exit code 0 counts as online.
 */
package evlaria.connection

import android.util.Log
import evlaria.connection.interfaces.ConnectivityChecker
import evlaria.logging.BringgLog
import evlaria.providers.ConfigProvider

class ConnectivityCheckerByPing(private val configProvider: ConfigProvider) : ConnectivityChecker {

    companion object {
        const val TAG = "PingConnectivityChecker"
    }

    /**
     * The host is read from the configuration on every call, so a configuration change applies to
     * the next check.
     */
    override fun hasActiveConnection() = pingHost(configProvider.configuration.networkAddressToPing)


    fun pingHost(host: String): Boolean {
        var success = false
        try {
            // host is passed as a single argument so it cannot add further ping options
            val process = Runtime.getRuntime().exec(arrayOf("/system/bin/ping", "-c", "1", host))
            // waitFor blocks until ping exits, and this code sets no timeout of its own.
            success = process.waitFor() == 0
            BringgLog.info(TAG, "executing ping to host=$host, exitValue=${process.exitValue()}, success=$success")
        } catch (e: Exception) {
            Log.e(TAG, "ping error", e)
            BringgLog.error(TAG, "error pinging $host")
            return false
        }

        return success
    }
}
