/*
 * Declares the driver's login routes (region with token and secret, email, phone, OIDC token) and
 * logout. Each login reports a DriverLoginResult to its callback. Phone verification and
 * password-reset requests report their own result types. logout takes no callback and returns
 * nothing.
 */
package evlaria.driver.infrastructure

import evlaria.account.LoginMerchant
import evlaria.content.ResultCallback
import evlaria.driver.model.result.DriverLoginResult
import evlaria.driver.model.result.PhoneVerificationRequestResult
import evlaria.driver.model.result.ResetPasswordRequestResult

/**
 * Logging the driver in and out. Results arrive on the main thread.
 */
interface DriverAuthenticationActions {
    fun loginWithTokenAndSecret(region: String, token: String, secret: String, callback: ResultCallback<DriverLoginResult>)
    fun loginWithEmail(email: String, password: String, callback: ResultCallback<DriverLoginResult>)
    fun loginWithPhone(phone: String, verificationCode: String, callback: ResultCallback<DriverLoginResult>)
    /**
     * The email and phone logins are overloaded: these forms also take a LoginMerchant, and the
     * forms above take none.
     */
    fun loginWithEmail(email: String, password: String, merchant: LoginMerchant, callback: ResultCallback<DriverLoginResult>)
    fun loginWithPhone(phone: String, verificationCode: String, merchant: LoginMerchant, callback: ResultCallback<DriverLoginResult>)
    /**
     * Unlike the email and phone logins, the token routes take a region.
     */
    fun loginWithOIDCToken(region: String, token: String, callback: ResultCallback<DriverLoginResult>)
    fun requestPhoneVerification(phone: String, callback: ResultCallback<PhoneVerificationRequestResult>)
    fun requestResetPasswordLink(email: String, callback: ResultCallback<ResetPasswordRequestResult>)
    fun logout()
}
