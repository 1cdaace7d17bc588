/*
 * Login and logout hooks; login reports its outcome through a LoginCallback.
 */
package evlaria.customer

import evlaria.account.LoginCallback

interface ActiveCustomerLoginActions {
    fun login(token: String, secret: String, region: String, callback: LoginCallback)
    fun logout()
}
