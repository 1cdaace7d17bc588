/*
 * Custom side-menu entry whose fields Gson fills from the url, title and icon keys.
 */
package evlaria.models.configuration.sidemenu

import com.google.gson.annotations.SerializedName
import evlaria.util.Utils

internal data class SideMenuCustomEntryConfig (
        @SerializedName("url")
        val url: String = "",
        @SerializedName("title")
        val title: String = "",
        @SerializedName("icon")
        val icon: String = ""
){
        /**
         * Recomputed on each read: it needs a non-blank title and a URL that Utils.isValidUrl
         * accepts, and it ignores icon.
         */
        val isValid: Boolean
                get() = title.isNotBlank() && Utils.isValidUrl(url)
}
