/*
 * Reports connectivity by requesting a URL that should answer with an empty 204 response. Any
 * other status, a non-empty body or any exception counts as offline.
 */
package evlaria.connection

import android.util.Log
import evlaria.connection.interfaces.ConnectivityChecker
import java.net.HttpURLConnection
import java.net.URL

class ConnectivityCheckerByGoogle : ConnectivityChecker {
    companion object {
        const val TAG = "ConnectivityChecker"

        /** The ping url; the system property `evlaria.connectivity.url` points it elsewhere (tests). */
        val pingUrl: String
            get() = System.getProperty("evlaria.connectivity.url", "http://clients3.google.com/generate_204")
    }

    override fun hasActiveConnection(): Boolean {
        try {
            val urlc: HttpURLConnection = (URL(pingUrl).openConnection() as HttpURLConnection).apply {
                setRequestProperty("User-Agent", "Android")
                setRequestProperty("Connection", "close")
                // Only the connect phase gets a timeout here. Reading the response code uses the
                // connection's default read timeout.
                connectTimeout = 1500
            }
            try {
                urlc.connect()
                // A 204 that carries a body returns false, and so does a 200 page.
                return (urlc.responseCode == 204 &&
                        urlc.contentLength == 0)
            } finally {
                urlc.disconnect()
            }
        } catch (e: Exception) {
            Log.e(TAG, "error checking connection", e)
            return false
        }
    }
}
