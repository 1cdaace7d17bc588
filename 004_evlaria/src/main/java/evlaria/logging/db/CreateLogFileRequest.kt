/*
 * Holds the context, status text and callback for one log-file request.
 */
package evlaria.logging.db

import android.content.Context

data class CreateLogFileRequest(val context: Context, val statusString: String, val callback: LogFileCallback)
