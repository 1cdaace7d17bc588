package evlaria.models.configuration

import com.google.gson.annotations.SerializedName

/**
 * What the map screen shows.
 */
data class MapViewConfig(
    @SerializedName("show_traffic") val showTraffic: Boolean = false,
    @SerializedName("show_all_tasks") val showAllTasks: Boolean = true
)
