/*
 * Three non-null sidebar options, mapped by Gson from the first, second and third keys.
 */
package evlaria.models.configuration.sidemenu

import com.google.gson.annotations.SerializedName

data class SidebarFeaturedOptions(
    @SerializedName("first")
    val first: SidebarOption,
    @SerializedName("second")
    val second: SidebarOption,
    @SerializedName("third")
    val third: SidebarOption,
)
