package evlaria.account

import com.google.gson.annotations.SerializedName

/**
 * A merchant whose driver the credentials belong to, and the region its server is in.
 */
data class LoginMerchant(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("uuid") val uuid: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("region") val region: String = ""
)
