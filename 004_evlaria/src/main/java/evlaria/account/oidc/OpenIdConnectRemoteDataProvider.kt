package evlaria.account.oidc

import android.content.Context
import evlaria.account.EndPointConfigProvider

/**
 * The SSO data of this app and of the region's server.
 */
class OpenIdConnectRemoteDataProvider(
    context: Context,
    private val endPointConfigProvider: EndPointConfigProvider
) : OpenIdConnectDataProvider {

    override val redirectUri: String = context.packageName + ":/oauth2redirect"

    override fun getApiUrl(region: String): String = endPointConfigProvider.getApiUrl(region)
}
