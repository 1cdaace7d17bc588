/*
 * Delivers a login response to its callback when run.
 */
package app.login

import evlaria.account.LoginResponse
import evlaria.account.LoginResultCallback
import kotlin.jvm.internal.Ref

internal class LoginResultRunnable(
        val loginResultCallback: LoginResultCallback,
        val loginResponse: Ref.ObjectRef<LoginResponse?>
) : Runnable {

    override fun run() {
        // The ref is read at run time, so a value assigned after construction is what gets
        // delivered, and it may be null.
        loginResultCallback.onLoginResult(loginResponse.element)
    }

}
