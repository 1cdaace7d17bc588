/*
 * Adapts a no-argument function that reports login success on each call.
 */
package app.login

import evlaria.account.LoginCallback

internal class LoginSuccessLambda(private val callback: LoginCallback) : Function0<Unit> {

    override fun invoke() {
        callback.onLoginSuccess()
    }

}
