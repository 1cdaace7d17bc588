package evlaria.logging.db

import android.net.Uri

/**
 * A generated log file: where it is, and its gzip bytes.
 */
class LogFile(val uri: Uri?, val data: ByteArray)
