package evlaria.models

import com.google.gson.annotations.SerializedName

/**
 * A vehicle of the merchant; the driver may take one.
 */
data class Vehicle(
    @SerializedName("id") val id: Long,
    @SerializedName("name") val name: String? = null,
    @SerializedName("license_plate") val licensePlate: String? = null,
    @SerializedName("user_id") val userId: Long? = null
) {
    /** Set from the driver's id when the vehicles are loaded. */
    @Transient
    var isAssignedToMe: Boolean = false
}
