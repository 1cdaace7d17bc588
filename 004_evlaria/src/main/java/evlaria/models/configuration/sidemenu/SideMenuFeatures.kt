/*
 * Side-menu feature flags and entries, mapped by Gson from keys such as add_task and custom_urls.
 */
package evlaria.models.configuration.sidemenu

import com.google.gson.annotations.SerializedName
import evlaria.util.annotations.Mockable

/**
 * customEntries and sidebarConfiguration are nullable, so callers must handle null as well as an
 * empty list.
 */
@Mockable
internal data class SideMenuFeatures(
    @SerializedName("add_task")
    val dynamicTasks: Boolean = false,
    @SerializedName("allow_adding_profile_image")
    val allowAddingProfileImage: Boolean = true,
    @SerializedName("custom_urls")
    val customEntries: List<SideMenuCustomEntryConfig>? = listOf(),
    @SerializedName("app_2_sidebar_configuration")
    val sidebarConfiguration: SidebarConfiguration? = null
)
