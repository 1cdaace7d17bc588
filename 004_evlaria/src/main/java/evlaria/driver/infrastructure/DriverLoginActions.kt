/*
 * Declares the driver-facing login operations plus logout; none returns a value, so each login
 * reports its result only through its LoginCallback.
 */
package evlaria.driver.infrastructure

import evlaria.account.LoginCallback
import evlaria.account.LoginMerchant

internal interface DriverLoginActions {

    /**
     * Only the QR code and OIDC token logins take the region explicitly; the email and phone
     * variants do not.
     */
    fun loginWithQRCode(region: String, token: String, secret: String, callback: LoginCallback)

    fun loginWithEmail(email: String, password: String, callback: LoginCallback)

    fun loginWithPhone(phone: String, verificationCode: String, callback: LoginCallback)

    fun loginWithEmailAndMerchant(email: String, password: String, merchant: LoginMerchant, callback: LoginCallback)

    fun loginWithPhoneAndMerchant(phone: String, verificationCode: String, merchant: LoginMerchant, callback: LoginCallback)

    fun loginWithOIDCToken(region: String, token: String, callback: LoginCallback)

    fun logout()
}
