package evlaria.location.beacon

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * One beacon sighting for the analytics api; Parcelable so a batch of them can be queued for
 * AnalyticsJobService.
 */
@Parcelize
data class BeaconEvent(
        @SerializedName("beacon_id")
        val beaconId: String,
        @SerializedName("detector")
        val detector: String,
        @SerializedName("distance")
        val distance: Double?,
        @SerializedName("timestamp")
        val timestamp: Long = System.currentTimeMillis()
) : Parcelable
