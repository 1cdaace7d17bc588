/*
 * Turns any login failure throwable into a DYNAMIC_TRANSLATIONS_FAILURE event, reported through
 * onLoginSuccess; the throwable itself is not read.
 */
package app.login

import evlaria.account.LoginCallback
import evlaria.account.LoginEvent

internal class LoginFailureLambda(private val callback: LoginCallback) : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        callback.onLoginSuccess(LoginEvent.DYNAMIC_TRANSLATIONS_FAILURE)
    }

}
