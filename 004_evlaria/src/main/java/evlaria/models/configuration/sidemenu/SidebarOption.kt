package evlaria.models.configuration.sidemenu

import com.google.gson.annotations.SerializedName

/**
 * One entry of the side menu.
 */
data class SidebarOption(
    @SerializedName("id")
    val id: String = "",
    @SerializedName("title")
    val title: String = "",
    @SerializedName("url")
    val url: String? = null
)
