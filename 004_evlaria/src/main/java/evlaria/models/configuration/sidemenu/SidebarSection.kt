package evlaria.models.configuration.sidemenu

import com.google.gson.annotations.SerializedName

/**
 * A titled group of side menu entries.
 */
data class SidebarSection(
    @SerializedName("title")
    val title: String = "",
    @SerializedName("options")
    val options: List<SidebarOption> = emptyList()
)
