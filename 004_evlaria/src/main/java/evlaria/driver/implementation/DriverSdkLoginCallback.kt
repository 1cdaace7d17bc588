/*
 * Turns each login outcome into a DriverLoginResult and hands it to one ResultCallback, always
 * through the given executor so the caller picks the delivery thread.
 */
package evlaria.driver.implementation

import evlaria.account.LoginCallback
import evlaria.account.LoginError
import evlaria.account.LoginMerchant
import evlaria.account.oidc.OpenIdConnectLoginConfig
import evlaria.content.ResultCallback
import evlaria.driver.model.result.DriverLoginResult
import evlaria.logging.BringgLog
import java.util.concurrent.Executor

internal class DriverSdkLoginCallback(
    private val resultExecutor: Executor,
    private val callback: ResultCallback<DriverLoginResult>
) : LoginCallback {

    private val tag = "DriverSdkLoginCallback"

    /**
     * Success carries no data.
     */
    override fun onLoginSuccess() {
        resultExecutor.execute {
            callback.onResult(DriverLoginResult())
        }
    }

    /**
     * Multiple merchants are logged as an error but still returned inside the result for the
     * caller to handle.
     */
    override fun onLoginMultipleResults(merchants: List<LoginMerchant>) {
        BringgLog.error(tag, "got multiple merchant response, customer interface doesn't support multiple merchants, merchants=$merchants")
        resultExecutor.execute {
            callback.onResult(DriverLoginResult(merchants))
        }
    }

    /**
     * The error itself goes back unchanged in the result.
     */
    override fun onLoginFailed(loginError: LoginError) {
        BringgLog.error(tag, "got login error response, loginError={$loginError")
        resultExecutor.execute {
            callback.onResult(DriverLoginResult(loginError))
        }
    }

    /**
     * The SSO config is returned in the result as well.
     */
    override fun onShouldLoginWithSSO(config: OpenIdConnectLoginConfig) {
        BringgLog.error(tag, "got merchant sso login response, customer interface doesn't support sso login, config=$config")
        resultExecutor.execute {
            callback.onResult(DriverLoginResult(config))
        }
    }
}
