/*
 * Maps the driver-facing authentication calls onto LoginApi and LogoutApi. Each login variant
 * passes its credentials unchanged to a matching LoginApi method. It also wraps the caller's
 * callback in a DriverSdkLoginCallback together with mainThreadExecutor. The phone-verification
 * and password-reset requests work differently: anonymous callbacks turn the account-layer result
 * into a driver result through that result type's Error.from mapping, then call the caller's
 * callback directly on whatever thread LoginApi reports from. Logout is passed straight to
 * LogoutApi with no callback.
 */
package evlaria.driver.implementation

import evlaria.account.LoginApi
import evlaria.account.LoginMerchant
import evlaria.account.LogoutApi
import evlaria.account.PhoneVerificationCodeRequest
import evlaria.account.ResetPasswordRequestCallback
import evlaria.content.ResultCallback
import evlaria.driver.infrastructure.DriverAuthenticationActions
import evlaria.driver.model.result.DriverLoginResult
import evlaria.driver.model.result.PhoneVerificationRequestResult
import evlaria.driver.model.result.ResetPasswordRequestResult

import java.util.concurrent.Executor

internal class DriverSdkAuthenticationActions(
    val loginApi: LoginApi,
    val logoutApi: LogoutApi,
    val mainThreadExecutor: Executor
) : DriverAuthenticationActions {

    /**
     * The token and secret go to LoginApi.loginWithQRCode, so this method and that call must keep
     * the same parameter order (region, token, secret).
     */
    override fun loginWithTokenAndSecret(
        region: String,
        token: String,
        secret: String,
        callback: ResultCallback<DriverLoginResult>
    ) {
        loginApi.loginWithQRCode(region, token, secret, DriverSdkLoginCallback(
            mainThreadExecutor,
            callback
        ))
    }

    override fun loginWithEmail(
        email: String,
        password: String,
        callback: ResultCallback<DriverLoginResult>
    ) {
        loginApi.loginWithEmail(email, password, DriverSdkLoginCallback(
            mainThreadExecutor,
            callback
        ))
    }

    override fun loginWithPhone(
        phone: String,
        verificationCode: String,
        callback: ResultCallback<DriverLoginResult>
    ) {
        loginApi.loginWithPhone(phone, verificationCode, DriverSdkLoginCallback(
            mainThreadExecutor,
            callback
        ))
    }

    /**
     * Kotlin picks this overload over the two-credential loginWithEmail only when a LoginMerchant
     * argument is supplied, and it routes to the AndMerchant variant of LoginApi.
     */
    override fun loginWithEmail(
        email: String,
        password: String,
        merchant: LoginMerchant,
        callback: ResultCallback<DriverLoginResult>
    ) {
        loginApi.loginWithEmailAndMerchant(email, password, merchant,
            DriverSdkLoginCallback(
                mainThreadExecutor,
                callback
            )
        )
    }

    override fun loginWithPhone(
        phone: String,
        verificationCode: String,
        merchant: LoginMerchant,
        callback: ResultCallback<DriverLoginResult>
    ) {
        loginApi.loginWithPhoneAndMerchant(phone, verificationCode, merchant,
            DriverSdkLoginCallback(
                mainThreadExecutor,
                callback
            )
        )
    }

    override fun loginWithOIDCToken(
        region: String,
        token: String,
        callback: ResultCallback<DriverLoginResult>
    ) {
        loginApi.loginWithOIDCToken(region, token, DriverSdkLoginCallback(
            mainThreadExecutor,
            callback
        ))
    }

    override fun requestPhoneVerification(
        phone: String,
        callback: ResultCallback<PhoneVerificationRequestResult>
    ) {
        // The caller's callback is adapted here instead of wrapped in DriverSdkLoginCallback, so
        // the result is not moved onto mainThreadExecutor.
        loginApi.requestConfirmation(phone,
            object : ResultCallback<PhoneVerificationCodeRequest> {
                override fun onResult(result: PhoneVerificationCodeRequest) {
                    // Each result from LoginApi produces exactly one
                    // PhoneVerificationRequestResult, built from Error.from(result) whatever the
                    // outcome.
                    callback.onResult(PhoneVerificationRequestResult(
                        PhoneVerificationRequestResult.Error.from(result)
                    ))
                }
            }
        )
    }

    override fun requestResetPasswordLink(
        email: String,
        callback: ResultCallback<ResetPasswordRequestResult>
    ) {
        loginApi.forgotPassword(email,
            object : ResultCallback<ResetPasswordRequestCallback> {
                override fun onResult(result: ResetPasswordRequestCallback) {
                    // Same conversion as requestPhoneVerification: one ResetPasswordRequestResult
                    // per LoginApi result, with its error derived by
                    // ResetPasswordRequestResult.Error.from.
                    callback.onResult(ResetPasswordRequestResult(
                        ResetPasswordRequestResult.Error.from(result)
                    ))
                }
            }
        )
    }

    /**
     * No callback is involved, so callers get no completion or failure signal from this method.
     */
    override fun logout() {
        logoutApi.logout()
    }
}
