package evlaria.models.configuration

import com.google.gson.annotations.SerializedName

/**
 * Whether tasks may be assigned to the driver before the shift starts.
 */
data class PreShiftAssignmentsConfig(
    @SerializedName("enabled") val enabled: Boolean = false,
    @SerializedName("minutes_before_shift") val minutesBeforeShift: Int = 0
)
