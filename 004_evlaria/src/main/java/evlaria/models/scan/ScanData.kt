package evlaria.models.scan

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * A scanned code: its text, whether the driver typed it in, the name of the scan (what was
 * scanned) and the task action it answers, if any.
 */
@Keep
@Parcelize
data class ScanData @JvmOverloads constructor(
    val scanString: String,
    val isManual: Boolean,
    val scanName: String = "",
    val actionId: Long = 0L
) : Parcelable
