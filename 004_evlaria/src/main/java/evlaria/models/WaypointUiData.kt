/*
 * Holds a way point's display color string, number and vehicle, read from JSON through the Gson
 * names and passed between Android components as a Parcelable. colorInt turns the stored color
 * string into an ARGB int.
 */
package evlaria.models

import android.graphics.Color
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import evlaria.customer.CustomerVehicle
import evlaria.logging.BringgLog
import evlaria.util.ext.isNullOrEmpty

import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class WaypointUiData(
    @SerializedName("color")
    val color: String? = "",

    @SerializedName("number")
    val number: Int = 0,

    @SerializedName("vehicle_data")
    val vehicle: CustomerVehicle? = null
) : Parcelable {

    /**
     * Excluded from the parcel, so only the three constructor properties are written.
     */
    @IgnoredOnParcel
    private val TAG = "WaypointUiData"

    @Keep
    fun colorInt(): Int {
        var colorValue = 0
        // A null or empty color, or any string Color.parseColor rejects, returns 0, which is fully
        // transparent black; a parse failure is logged, not thrown.
        if (color.isNullOrEmpty()) return colorValue
        try {
            colorValue = Color.parseColor(color)
        } catch (e: Exception) {
            BringgLog.error(TAG, "error parsing ui_data color=$color")
        }
        return colorValue
    }
}
