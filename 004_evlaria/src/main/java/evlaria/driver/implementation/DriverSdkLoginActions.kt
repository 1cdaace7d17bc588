/*
 * Implements the driver login actions by passing every call, arguments unchanged, straight to the
 * login API. Outcomes come back only through the LoginCallback the caller supplies. Nothing is
 * checked, stored or converted here, and logout is forwarded the same way.
 */
package evlaria.driver.implementation

import evlaria.account.LoginApi
import evlaria.account.LoginCallback
import evlaria.account.LoginMerchant
import evlaria.driver.infrastructure.DriverLoginActions

/**
 * Holds no state besides the API, so replacing the LoginApi changes every login path at once, and
 * calls may be made in any order.
 */
internal class DriverSdkLoginActions(private val loginApi: LoginApi) :
    DriverLoginActions {

    override fun loginWithQRCode(region: String, token: String, secret: String, callback: LoginCallback) {
        loginApi.loginWithQRCode(region, token, secret, callback)
    }

    override fun loginWithEmail(email: String, password: String, callback: LoginCallback) {
        loginApi.loginWithEmail(email, password, callback)
    }

    override fun loginWithPhone(phone: String, verificationCode: String, callback: LoginCallback) {
        loginApi.loginWithPhone(phone, verificationCode, callback)
    }

    override fun loginWithEmailAndMerchant(email: String, password: String, merchant: LoginMerchant, callback: LoginCallback) {
        // The merchant is passed along as given, so choosing a merchant is left to the caller.
        loginApi.loginWithEmailAndMerchant(email, password, merchant,callback)
    }

    override fun loginWithPhoneAndMerchant(phone: String, verificationCode: String, merchant: LoginMerchant, callback: LoginCallback) {
        loginApi.loginWithPhoneAndMerchant(phone, verificationCode, merchant, callback)
    }

    override fun loginWithOIDCToken(region: String, token: String, callback: LoginCallback) {
        loginApi.loginWithOIDCToken(region, token, callback)
    }

    override fun logout() {
        loginApi.logout()
    }
}
