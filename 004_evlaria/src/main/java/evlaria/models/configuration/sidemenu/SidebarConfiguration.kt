/*
 * Sidebar layout for Gson, with optional featured options and a section list that defaults to
 * empty.
 */
package evlaria.models.configuration.sidemenu

import com.google.gson.annotations.SerializedName

data class SidebarConfiguration(
    @SerializedName("featured_options")
    val featuredOptions: SidebarFeaturedOptions? = null,
    @SerializedName("sections")
    val sections: List<SidebarSection> = emptyList()
)
