package evlaria.customer

import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Customer vehicle info
 */
@Parcelize
@Keep
data class CustomerVehicle(
    @SerializedName("id")
    val id: Long? = null,

    @SerializedName("save_vehicle")
    val saveVehicle: Boolean? = false,

    @SerializedName("license_plate")
    val licensePlate: String? = null,

    @SerializedName("color")
    val color: String? = null,

    @SerializedName("model")
    val model: String? = null,

    @SerializedName("parking_spot")
    val parkingSpot: String? = null
): Parcelable
