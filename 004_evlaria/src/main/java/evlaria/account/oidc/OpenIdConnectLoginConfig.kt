package evlaria.account.oidc

import com.google.gson.annotations.SerializedName

/**
 * The merchant's identity provider that its drivers log in through (single sign-on).
 */
data class OpenIdConnectLoginConfig(
    @SerializedName("issuer") val issuer: String = "",
    @SerializedName("client_id") val clientId: String = "",
    @SerializedName("redirect_uri") val redirectUri: String = "",
    @SerializedName("scope") val scope: String = "openid"
)
