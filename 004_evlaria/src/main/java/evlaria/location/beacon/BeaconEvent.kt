package evlaria.location.beacon

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * A beacon the device entered or left the range of, as analytics gets it.
 */
@Parcelize
data class BeaconEvent(
    @SerializedName("beacon_id") val beaconId: String,
    @SerializedName("type") val type: Int,
    @SerializedName("timestamp") val timestamp: Long = System.currentTimeMillis()
) : Parcelable
