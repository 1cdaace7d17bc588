package evlaria.account.oidc

/**
 * What the host app needs to run the merchant's single sign-on before calling loginWithOIDCToken:
 * where the identity provider sends the driver back, and the API the token is for.
 */
interface OpenIdConnectDataProvider {
    val redirectUri: String

    fun getApiUrl(region: String): String
}
